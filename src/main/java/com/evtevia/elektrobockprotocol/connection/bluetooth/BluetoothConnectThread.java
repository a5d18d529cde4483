/*
 * Opens an outgoing RFCOMM connection to one remote device and reports success or failure to the
 * listener through its handler. run() first closes any earlier socket and then picks a UUID: the
 * first one the device advertises, or SPP otherwise. It then creates the socket and retries
 * connect() under a fixed policy. Socket creation and each connect attempt run while holding this
 * thread's monitor. On success the method returns and leaves the socket open for the listener.
 */
package com.evtevia.elektrobockprotocol.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import com.evtevia.elektrobockprotocol.connection.ConnectThread;
import com.evtevia.utils.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectThread extends ConnectThread<BluetoothSocketWrapper> {

    private static final String TAG = "com.evtevia.elektrobockprotocol.connection.bluetooth.BluetoothConnectThread";
    private final BluetoothDevice mDevice;
    private final BluetoothAdapter mAdapter;

    public BluetoothConnectThread(BluetoothAdapter adapter, String address) {
        super(address);

        Log.d(TAG, "BluetoothConnectThread()");

        setName("BluetoothConnectThread");

        mAdapter = adapter;
        // The device is resolved once, and every attempt in run() targets it.
        mDevice = mAdapter.getRemoteDevice(mAddress);
    }

    @Override
    public void run() {
        Log.d(TAG, "run(): start");

        // Drops any socket left from an earlier run before a new one is created.
        closeSocket();

        UUID uuid = null;

        // getUuids() is only called from API 15. All advertised UUIDs are logged and the first one
        // is used. A null array falls back to SPP, while an empty array leaves uuid null.
        if (Build.VERSION.SDK_INT >= 15) {
            ParcelUuid[] uuids = mDevice.getUuids();

            if (uuids != null) {
                for (ParcelUuid puuid : uuids) {
                    Log.d(TAG, "run(): uuid: " + puuid.getUuid());

                    if (uuid == null)
                        uuid = puuid.getUuid();
                }
            } else
                uuid = BluetoothConnection.SPP_UUID;
        } else
            uuid = BluetoothConnection.SPP_UUID;

        Log.d(TAG, "run(): creating socket");

        try {
            synchronized (this) {
                BluetoothSocket tmp_socket;

                // From API 10 an insecure RFCOMM socket is used; older versions take the secure
                // call.
                if (Build.VERSION.SDK_INT >= 10)
                    tmp_socket = mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                else
                    tmp_socket = mDevice.createRfcommSocketToServiceRecord(uuid);

                // A null socket returns without notifying the listener.
                if (tmp_socket == null) {
                    Log.e(TAG, "run(): failed to create socket");
                    return;
                }

                mSocket = new BluetoothSocketWrapper(tmp_socket);
            }
        } catch (IOException exception) {
            Log.e(TAG, "run(): failed to create socket", exception);
            if(mOnConnectedListener != null && mOnConnectedHandler != null) {
                // A creation failure is reported once, and the thread ends without any connect
                // attempt.
                mOnConnectedHandler.post(() -> mOnConnectedListener.onConnectionFailure(mAddress, exception));
            }
            return;
        }

        Log.d(TAG, "run(): socket created");

        int attempt = 0;

        while (!isInterrupted() && !isTerminated()) {
            Log.d(TAG, "run(): connection attempt: " + attempt);

            try {
                synchronized (this) {
                    if (mSocket == null) {
                        Log.e(TAG, "run(): socket was deleted");
                        break;
                    }

                    // Discovery is cancelled before every attempt because an ongoing scan slows
                    // down connecting.
                    mAdapter.cancelDiscovery();

                    mSocket.connect();

                    Log.d(TAG, "run(): connected to device: " + mAddress);

                    // connected to remote device
                    if(mOnConnectedListener != null && mOnConnectedHandler != null) {
                        mOnConnectedHandler.post(() -> mOnConnectedListener.onConnected(mAddress, mSocket));
                    }
                }
            } catch (IOException exception) {
                Log.w(TAG, "run(): failed to connect to socket", exception);

                String message = exception.getMessage();
                // Retry trace: "Operation canceled" retries without counting an attempt.
                // "Connection refused" fails at once. Any other failure raises attempt from 0 to
                // 1, 2 and 3, so the fourth such failure falls through to reporting.
                if(!"Operation canceled".equals(message)) { // skip cancellation
                    if (attempt < 3 && !"Connection refused".equals(message)) {
                        attempt++;
                        continue;
                    }
                } else {
                    // connection canceled
                    continue;
                }

                // mIgnoreException suppresses one failure callback and is cleared here, so later
                // failures are reported again.
                if (!mIgnoreException && mOnConnectedListener != null && mOnConnectedHandler != null)
                    mOnConnectedHandler.post(() -> mOnConnectedListener.onConnectionFailure(mAddress, exception));
                mIgnoreException = false;

                // After a reported failure the thread calls terminate() and re-checks the loop
                // condition instead of trying again.
                terminate();
                continue;
            }

            // the connected socket stays open for the listener
            return;
        }

        Log.d(TAG, "run(): loop exited");

        // Reached when the loop stops because of interruption, termination or a deleted socket. A
        // successful connect returns before this, so its socket is not closed here.
        closeSocket();

        Log.d(TAG, "run(): finish");
    }
}
