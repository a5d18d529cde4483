/*
 * Adapts one Android BluetoothSocket to the Socket interface: connect, close and both streams go
 * straight to the wrapped socket, and getRemoteDevice reports the peer's hardware address. accept
 * throws UnsupportedOperationException, since this side is a single connection, not a listener.
 */
package com.evtevia.elektrobockprotocol.connection.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.evtevia.elektrobockprotocol.connection.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothSocketWrapper implements Socket {

    protected final BluetoothSocket mSocket;

    public BluetoothSocketWrapper(BluetoothSocket socket) {
        mSocket = socket;
    }

    @Override
    public void connect() throws IOException {
        // Blocks until the connection is made and throws IOException if it fails.
        mSocket.connect();
    }

    @Override
    public Socket accept() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
    }

    @Override
    public void setTimeout(int timeout) {
        // RFCOMM sockets have no read timeout
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    @Override
    public String getRemoteDevice() {
        return mSocket.getRemoteDevice().getAddress();
    }
}
