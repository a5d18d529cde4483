/*
 * Wraps the Android Bluetooth adapter as a CommandConnection. It switches the adapter on and off,
 * asks the system for discoverability, lists bonded devices and runs device discovery. It also
 * gives the base class Bluetooth connect and accept threads plus generic read and write threads.
 * Results go out as app broadcasts through BroadcastsHelper, so the boolean returns only say
 * whether a request was started. Discovery results are collected by the inner receiver, which is
 * registered in onCreate and unregistered in onDestroy. The receiver and getDiscoveredDevices
 * share mDiscoveredDevices: devices are appended as they are found, and the whole list is
 * published when the scan finishes.
 */
package com.evtevia.elektrobockprotocol.connection.bluetooth;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.connection.AcceptThread;
import com.evtevia.elektrobockprotocol.connection.CommandConnection;
import com.evtevia.elektrobockprotocol.connection.ConnectThread;
import com.evtevia.elektrobockprotocol.connection.Connection;
import com.evtevia.elektrobockprotocol.connection.IReadThread;
import com.evtevia.elektrobockprotocol.connection.IWriteThread;
import com.evtevia.elektrobockprotocol.connection.ReadThread;
import com.evtevia.elektrobockprotocol.connection.Socket;
import com.evtevia.elektrobockprotocol.connection.WriteThread;
import com.evtevia.elektrobockprotocol.helper.BroadcastsHelper;
import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.utils.Log;
import com.evtevia.utils.Permissions;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnection extends CommandConnection implements IBluetoothConnection {
    private static final String TAG = BluetoothConnection.class.getName();

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final String MY_SERVICE_NAME = "PocketHome";

    /**
     * Kept in a field so that onDestroy unregisters the same receiver object that onCreate
     * registered.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver();

    /**
     * Holds devices found in the current scan; getDiscoveredDevices replaces it at the start of
     * each run, so earlier results never leak into a new list.
     */
    private ArrayList<BluetoothDevice> mDiscoveredDevices;

    protected final BroadcastsHelper mBroadcasts;
    /**
     * Null on hardware without Bluetooth, because getDefaultAdapter returns null there;
     * isSupported and isEnabled test for that case.
     */
    protected final BluetoothAdapter mBluetoothAdapter;

    public BluetoothConnection(Context context, Handler handler) {
        this(context, handler, false);
    }

    public BluetoothConnection(Context context, Handler handler, boolean listen) {
        super(context, handler, listen);
        mBroadcasts = new BroadcastsHelper(context);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDiscoveredDevices = new ArrayList<>();
    }

    /**
     * Only starts the system prompt activity; the duration extra is in seconds, the user's answer
     * is not observed here, and the call silently does nothing while the adapter is off.
     */
    public void setDiscoverable(int duration) {
        Log.d(TAG, "setDiscoverable()");
        if(!isEnabled()) {
            Log.w(TAG, "setDiscoverable(): bluetooth is not enabled");
            return;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        mContext.startActivity(intent);
    }

    @Override
    public boolean getPairedDevices() {
        Log.d(TAG, "getPairedDevices()");
        if(!isEnabled()) {
            Log.w(TAG, "getPairedDevices(): bluetooth is not enabled");
            return false;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        mBroadcasts.sendPairedDevicesBroadcast(pairedDevices);
        return true;
    }

    @Override
    public boolean getDiscoveredDevices() {
        Log.d(TAG, "getDiscoveredDevices()");
        if(!isEnabled()) {
            Log.w(TAG, "getDiscoveredDevices(): bluetooth is not enabled");
            mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.BLUETOOTH_DISCOVERY_NOT_POSSIBLE);
            return false;
        }
        else if (!Permissions.isGranted(mContext, permission.BLUETOOTH)) {
            Log.e(TAG, "getDiscoveredDevices(): permission BLUETOOTH is not granted");
            mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.BLUETOOTH_DISCOVERY_NOT_POSSIBLE);
            return false;
        }
        else if (!Permissions.isGranted(mContext, permission.ACCESS_COARSE_LOCATION)) {
            Log.e(TAG, "getDiscoveredDevices(): permission ACCESS_COARSE_LOCATION is not granted");
            mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.BLUETOOTH_DISCOVERY_NOT_POSSIBLE);
            return false;
        }
        // A scan already running is cancelled so that a fresh run starts. A failed cancel is only
        // logged, and startDiscovery is still tried.
        if (mBluetoothAdapter.isDiscovering()) {
            if (!mBluetoothAdapter.cancelDiscovery()) {
                Log.d(TAG, "getDiscoveredDevices(): failed to stop device discovery");
            }
        }
        // Start a fresh list for this discovery run
        mDiscoveredDevices = new ArrayList<>();
        if(!mBluetoothAdapter.startDiscovery()) {
            Log.w(TAG, "getDiscoveredDevices(): failed to start device discovery");
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        if(Build.VERSION.SDK_INT >= 15) {
            intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        }
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this call must follow a matching onCreate.
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public Connection.Protocol getProtocol() {
        return Connection.Protocol.BLUETOOTH;
    }

    @Override
    public boolean isSupported() {
        return mBluetoothAdapter != null;
    }

    @Override
    public boolean isEnabled() {
        return isSupported() && mBluetoothAdapter.isEnabled();
    }

    @Override
    public void enable() {
        Log.d(TAG, "enable()");
        // Enabling is asynchronous; completion shows up later as STATE_ON in the receiver, which
        // then sends the enabled broadcast.
        if(isSupported() && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    @Override
    public void disable() {
        Log.d(TAG, "disable()");
        if(isEnabled()){
            mBluetoothAdapter.disable();
        }
    }

    @Override
    public boolean connect(String address) {
        Log.d(TAG, "connect(): address: " + address);
        // Any running scan is stopped before connecting, because discovery competes with
        // connection setup on the radio. The address is then passed unchanged to the base connect.
        if (mBluetoothAdapter.isDiscovering()) {
            if (!mBluetoothAdapter.cancelDiscovery()) {
                Log.d(TAG, "getDiscoveredDevices(): failed to stop device discovery");
            }
        }
        return super.connect(address);
    }

    @Override
    protected ConnectThread createConnectThread(final String address) {
        // Factory hook; the Bluetooth connect thread is bound to this adapter and the given
        // address.
        return new BluetoothConnectThread(mBluetoothAdapter, address);
    }

    @Override
    protected AcceptThread createAcceptThread() {
        return new BluetoothAcceptThread(mBluetoothAdapter);
    }

    @Override
    protected <_Socket extends Socket> IReadThread createReadThread(_Socket socket) {
        // Passes the base class's active flag and socket-flush settings through, so reading
        // behaves the same as for other connection types.
        return new ReadThread(socket, mActive, mFlushSocketOnConnect, mFlushSocketOnConnectWhenEmpty);
    }

    @Override
    protected <_Socket extends Socket> IWriteThread createWriteThread(_Socket socket) {
        return new WriteThread(socket);
    }

    /**
     * Non-static so it can reach mBroadcasts and mDiscoveredDevices. Registered without a handler,
     * so onReceive runs on the main thread.
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver.onReceive(): action: " + action);
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // The -1 default for a missing extra matches no case and is ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Only two states are announced: disabled is reported already at TURNING_OFF,
                    // before the adapter is fully off, while TURNING_ON and OFF are ignored.
                    switch (state) {
                        case BluetoothAdapter.STATE_ON: {
                            Log.d(TAG, "BroadcastReceiver.onReceive(): bluetooth is enabled");
                            mBroadcasts.sendEnabledBroadcast();
                            break;
                        }

                        case BluetoothAdapter.STATE_TURNING_OFF:{
                            Log.d(TAG, "BroadcastReceiver.onReceive(): bluetooth is turning off");
                            mBroadcasts.sendDisabledBroadcast();
                            break;
                        }
                    }
                    break;
                }

                case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED: {
                    // Scan-mode changes, including the result of a setDiscoverable request, are
                    // only logged and not broadcast.
                    int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                    Log.d(TAG, "BroadcastReceiver.onReceive(): scan mode: " + mode);
                    break;
                }

                case BluetoothDevice.ACTION_UUID: {
                    // Repeated version guard so that EXTRA_UUID is read only where the action is
                    // registered.
                    if(Build.VERSION.SDK_INT >= 15) {
                        Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                        if (uuids == null) {
                            Log.w(TAG, "BroadcastReceiver.onReceive(): missing UUIDs extra");
                            break;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Joins the entries with a separator between them and none at the end, for
                        // example three UUIDs as "a, b, c".
                        for (int i = 0; i < uuids.length; ++i) {
                            sb.append(uuids[i]);
                            if (i < uuids.length - 1) {
                                sb.append(", ");
                            }
                        }
                        Log.d(TAG, "BroadcastReceiver.onReceive(): uuid: " + sb.toString());
                    }
                    break;
                }

                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                    Log.d(TAG, "BroadcastReceiver.onReceive(): discovery started");
                    break;
                }

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                    Log.d(TAG, "BroadcastReceiver.onReceive(): discovery finished, " +
                            mDiscoveredDevices.size() + " devices found");
                    // Publishes the list for this run. Bonded devices are excluded, so a scan that
                    // sees three devices, one of them bonded, publishes two.
                    mBroadcasts.sendDiscoveredDevicesBroadcast(mDiscoveredDevices);
                    break;
                }

                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(device == null){
                        Log.e(TAG, "BroadcastReceiver.onReceive(): missing device extra");
                        break;
                    }
                    else if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                        break;
                    }
                    Log.d(TAG, "BroadcastReceiver.onReceive(): discovered device: " + device.getAddress());
                    // Each new device is broadcast at once and also kept for the final list. The
                    // list does no de-duplication, so a device reported twice in one run appears
                    // twice.
                    mBroadcasts.sendDiscoveredDeviceBroadcast(device);
                    mDiscoveredDevices.add(device);
                    break;
                }

                default: {
                    // Every registered action has a case above, so this branch logs only an
                    // unexpected action.
                    Log.e(TAG, "BroadcastReceiver.onReceive(): received unknown broadcast: " + action);
                }
            }
        }
    }
}
