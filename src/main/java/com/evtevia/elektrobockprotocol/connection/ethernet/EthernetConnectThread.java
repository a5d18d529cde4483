/*
 * Opens an outgoing TCP connection, on its own thread, to a device given as "host" or "host:port".
 * The constructor splits the address into host and port. run then makes up to four connection
 * attempts. On success it hands the open socket to the connected listener through the handler and
 * returns. After the last failure it reports the error, calls terminate and closes the socket.
 */
package com.evtevia.elektrobockprotocol.connection.ethernet;

import com.evtevia.elektrobockprotocol.connection.ConnectThread;
import com.evtevia.utils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class EthernetConnectThread extends ConnectThread<EthernetSocketWrapper> {
    private static final String TAG = EthernetConnectThread.class.getName();

    /**
     * Both timeouts are in milliseconds: 10 s to establish the connection, then 30 s for each
     * blocking read.
     */
    public static final int CONNECTION_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 30 * 1000;
    public static final int DEFAULT_PORT = 4000;

    private String mHost;
    private int mPort;

    public EthernetConnectThread(String address) {
        super(address);
        Log.d(TAG, "EthernetConnectThread()");
        setName("EthernetConnectThread");
        String[] splits = mAddress.split(":");
        if (splits.length == 1) {
            mHost = splits[0];
            mPort = DEFAULT_PORT;
        } else if (splits.length == 2 && splits[1].matches("\\d{1,5}")) {
            mHost = splits[0];
            mPort = Integer.parseInt(splits[1]);
        } else {
            Log.e(TAG, "EthernetConnectThread(): invalid device address: " + mAddress);
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "run(): start, creating socket");
        closeSocket();

        int attempt = 0;

        while (!isInterrupted() && !isTerminated()) {
            Log.d(TAG, "run(): connection attempt: " + attempt);

            try {
                SocketAddress socketAddress = new InetSocketAddress(mHost, mPort);
                java.net.Socket rawSocket = new java.net.Socket();
                // The wrapper is stored before connecting so the closeSocket call after the loop
                // can release a socket whose connect failed.
                mSocket = new EthernetSocketWrapper(rawSocket);

                rawSocket.connect(socketAddress, CONNECTION_TIMEOUT);

                Log.d(TAG, "run(): connected to device: " + mAddress);

                rawSocket.setSoTimeout(READ_TIMEOUT);

                if (mOnConnectedListener != null && mOnConnectedHandler != null) {
                    mOnConnectedHandler.post(() -> mOnConnectedListener.onConnected(mAddress, mSocket));
                }

                // Connected; the socket stays open for the caller.
                return;
            } catch (IOException | IllegalArgumentException exception) {
                Log.w(TAG, "run(): failed to connect to socket", exception);
                // attempt counts from 0 and each failure retries at once while it is below 3. The
                // failure report and terminate therefore come only on the fourth consecutive
                // failure.
                if (attempt < 3) {
                    attempt++;
                    continue;
                }

                if (!mIgnoreException
                        && mOnConnectedListener != null && mOnConnectedHandler != null) {
                    mOnConnectedHandler.post(() -> mOnConnectedListener.onConnectionFailure(mAddress, exception));
                }

                mIgnoreException = false;
                terminate();
            }
        }

        Log.d(TAG, "run(): loop exited");
        closeSocket();

        Log.d(TAG, "run(): finish");
    }
}
