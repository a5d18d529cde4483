/*
 * Listens for one incoming RFCOMM connection on the SPP UUID and hands it over. The constructor
 * opens the server socket. run() blocks in accept() until a peer connects, then posts the accepted
 * socket to the listener on its handler and stops listening. The loop runs only while the thread
 * is neither interrupted nor terminated.
 */
package com.evtevia.elektrobockprotocol.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.evtevia.elektrobockprotocol.connection.AcceptThread;
import com.evtevia.elektrobockprotocol.connection.Socket;
import com.evtevia.utils.Log;

import java.io.IOException;

public class BluetoothAcceptThread extends AcceptThread<BluetoothServerSocketWrapper> {

    private static final String TAG = "com.evtevia.elektrobockprotocol.connection.bluetooth.BluetoothAcceptThread";

    public BluetoothAcceptThread(BluetoothAdapter adapter) {
        super("BluetoothAcceptThread");

        Log.d(TAG, "BluetoothAcceptThread()");

        BluetoothServerSocket tmp_socket;

        try {
            tmp_socket = adapter.listenUsingRfcommWithServiceRecord("PocketHome",
                    BluetoothConnection.SPP_UUID);
            // If listening fails with an IOException, mServerSocket is not assigned here, so run()
            // depends on the null check to stop.
            mServerSocket = new BluetoothServerSocketWrapper(tmp_socket);
        } catch (IOException exception) {
            Log.e(TAG, "failed to listen for connections", exception);
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "run()");

        Socket socket;

        while (!isInterrupted() && !isTerminated()) {
            if (mServerSocket == null) {
                Log.e(TAG, "run(): listening socket corrupted");
                return;
            }

            Log.d(TAG, "run(): attempting to accept connection");

            try {
                socket = mServerSocket.accept();
            } catch (IOException exception) {
                // Any accept failure ends the loop and falls through to closeSocket() instead of
                // retrying.
                break;
            }

            // A null result goes back to accept() at once, with no delay.
            if(socket == null)
                continue;

            Log.d(TAG, "run(): connected to device: " + socket.getRemoteDevice());

            // connected to remote device
            final Socket final_socket = socket;
            // Delivery needs both a listener and a handler. Without them the connection is
            // accepted, logged and not handed to anyone.
            if(mOnConnectedListener != null && mOnConnectedHandler != null) {
                mOnConnectedHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mOnConnectedListener.onConnected(final_socket.getRemoteDevice(), final_socket);
                    }
                });
            }

            // the accepted socket stays open for the listener
            break;
        }

        // Reached after a break or when the loop condition fails. The early return for a null
        // server socket skips this call.
        closeSocket();

        Log.d(TAG, "run(): finish");
    }
}
