/*
 * Adapts an already created java.net.Socket to the protocol's Socket interface, forwarding
 * streams, read timeout and remote address to it. Connecting is done on the raw socket in
 * EthernetConnectThread, so connect and accept here only throw.
 */
package com.evtevia.elektrobockprotocol.connection.ethernet;

import com.evtevia.elektrobockprotocol.connection.Socket;
import com.evtevia.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.net.SocketException;

public class EthernetSocketWrapper implements Socket {
    private static final String TAG = EthernetSocketWrapper.class.getName();

    protected final java.net.Socket mSocket;

    public EthernetSocketWrapper(java.net.Socket socket) {
        mSocket = socket;
    }

    @Override
    public void connect() throws IOException {
        throw new IOException("not implemented");
    }

    @Override
    public Socket accept() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns at once if the socket is already closed, so repeated calls just return. A connected
     * socket has input and output shut down first, with each failure only logged, before the final
     * close, which may still throw IOException.
     */
    @Override
    public void close() throws IOException {
        if (mSocket.isClosed()) {
            return;
        }

        if (mSocket.isConnected()) {
            try {
                if (!mSocket.isInputShutdown()) {
                    mSocket.shutdownInput();
                }
            } catch (SocketException exception) {
                Log.d(TAG, "close(): failed to close input stream", exception);
            }

            try {
                if (!mSocket.isOutputShutdown()) {
                    mSocket.shutdownOutput();
                }
            } catch (SocketException exception) {
                Log.d(TAG, "close(): failed to close output stream", exception);
            }
        }

        mSocket.close();
    }

    @Override
    public void setTimeout(int timeout) {
        // A SocketException is logged and swallowed, so callers get no sign that the timeout was
        // not applied.
        try {
            mSocket.setSoTimeout(timeout);
        } catch (SocketException exception) {
            Log.e(TAG, "setTimeout(): failed to set socket timeout", exception);
        }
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
        SocketAddress socketAddress = mSocket.getRemoteSocketAddress();
        return socketAddress != null ? socketAddress.toString() : null;
    }
}
