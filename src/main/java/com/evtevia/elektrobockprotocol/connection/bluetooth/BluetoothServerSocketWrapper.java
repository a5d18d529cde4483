/*
 * Adapts an Android BluetoothServerSocket to the Socket interface for listening: accept wraps
 * every incoming connection in a BluetoothSocketWrapper, which carries the streams and peer
 * address, and close releases the listener. Connecting and stream calls throw
 * UnsupportedOperationException and getRemoteDevice returns null, because no single peer belongs
 * to the listener.
 */
package com.evtevia.elektrobockprotocol.connection.bluetooth;

import android.bluetooth.BluetoothServerSocket;

import com.evtevia.elektrobockprotocol.connection.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothServerSocketWrapper implements Socket {

    protected final BluetoothServerSocket mServerSocket;

    public BluetoothServerSocketWrapper(BluetoothServerSocket serverSocket) {
        mServerSocket = serverSocket;
    }

    @Override
    public void connect() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket accept() throws IOException {
        // Blocks until a peer connects, or until the server socket is closed, which makes it throw
        // an IOException.
        return new BluetoothSocketWrapper(mServerSocket.accept());
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
    }

    @Override
    public void setTimeout(int timeout) {
        // listening socket, nothing is read from it
    }

    @Override
    public InputStream getInputStream() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRemoteDevice() {
        return null;
    }
}
