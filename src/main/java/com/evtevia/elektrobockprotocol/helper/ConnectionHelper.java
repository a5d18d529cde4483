/*
 * Wraps an Android service, bound by class, behind a helper object that holds the connection
 * state. Commands go to the service as startService intents carrying an action string and extras.
 * Results come back as local broadcasts, which update a set of boolean flags mirroring the
 * connection and synchronization state. The expected order is to construct the helper, optionally
 * set a listener, call bindService, and then connect. A connect requested before binding is
 * deferred until onServiceConnected. Disconnecting sends a request, then waits on a lock condition
 * in an AsyncTask until a broadcast signals the disconnect, and can then end the process.
 */
package com.evtevia.elektrobockprotocol.helper;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.evtevia.elektrobockprotocol.connection.Connection;
import com.evtevia.elektrobockprotocol.database.IElektrobockStorage;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.PT41Constant;
import com.evtevia.elektrobockprotocol.model.constants.PocketHomeConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.elektrobockprotocol.service.ElektrobockConnectionThread;
import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.utils.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state flags change only when broadcasts arrive and when connectImmediately or
 * disconnectImmediately is called. They can therefore lag behind the real service state until the
 * next broadcast comes in.
 */
public class ConnectionHelper<TService extends ElektrobockService> {
    private static final String TAG = "com.evtevia.elektrobockprotocol.helper.ConnectionHelper";

    /**
     * Length of one wait slice in waitForDisconnected: 20 * 1000 = 20000 ms. The wait loop
     * re-awaits after each slice, so this is not an overall limit.
     */
    private static final int TIMEOUT = 20 * 1000; // 20 seconds
    /**
     * Wait slice used while a synchronization is running: 60 * 2 * 1000 = 120000 ms.
     */
    private static final int SYNCHRONIZATION_TIMEOUT = 60 * 2 * 1000; // 2 minutes

    private final Context mContext;
    private final IElektrobockStorage mDatabase;
    /**
     * Passed to the service in onServiceConnected, before any deferred connect is issued.
     */
    private final ElektrobockConnectionThread mConnectionThread;
    /**
     * Serves as the target component of every command intent and as the name compared against
     * running services in bindService.
     */
    private final Class<?> mServiceClass;

    /**
     * Registered in bindService and unregistered in unbindService; it handles every service
     * broadcast except DISCONNECTED.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver();
    /**
     * Registered in the constructor for the DISCONNECTED action only. unbindService does not
     * unregister it, so it keeps delivering that broadcast after unbinding.
     */
    private final BroadcastReceiver mDisconnectedReceiver = new BroadcastReceiver();
    private final ServiceConnection mServiceConnection = new ServiceConnection();
    /**
     * Optional; the invoke helpers check it for null before each callback.
     */
    private IServiceConnectionListener mServiceConnectionListener;

    /**
     * Set true in onServiceConnected and false in unbindService; canConnect and connectImmediately
     * refuse to proceed while it is false.
     */
    private boolean mBound;
    private boolean mIsConnecting;
    private boolean mIsConnected;
    private boolean mIsCollision;
    private boolean mIsSynchronizing;
    private boolean mIsDisconnecting;
    /**
     * Predicate of the mDisconnected condition. disconnectImmediately clears it, and
     * signalizeDisconnected sets it again under mLock.
     */
    private boolean mIsDisconnected;
    /**
     * Reset when a connection attempt starts or a CONNECTING broadcast arrives; set by the error
     * broadcasts that end a connection.
     */
    private boolean mWasConnectionError;

    /**
     * Records a connect request made before binding; onServiceConnected consumes it once and
     * clears it.
     */
    private boolean mConnectWhenBound;

    /**
     * Guards the disconnect wait. The waiting thread checks mIsDisconnected and the signalling
     * code sets it while holding this lock.
     */
    final Lock mLock = new ReentrantLock();
    final Condition mDisconnected = mLock.newCondition();
    /**
     * Holds the one pending disconnect. disconnect replaces it, while cancelDisconnect and
     * onPostExecute clear it.
     */
    private DisconnectTask mDisconnectTask;

    public ConnectionHelper(Context context, IElektrobockStorage database, ElektrobockConnectionThread connectionThread, Class<?> serviceClass) {
        // A null connection thread is only logged; construction continues.
        if (connectionThread == null)
            Log.e(TAG, "ConnectionHelper(): connectionThread must not be null");
        mContext = context;
        mDatabase = database;
        mConnectionThread = connectionThread;
        mServiceClass = serviceClass;

        mBound = false;
        mIsConnecting = false;
        mIsConnected = false;
        mIsCollision = false;
        mIsSynchronizing = false;
        mIsDisconnecting = false;
        // Starts as disconnected because no connection exists yet.
        mIsDisconnected = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTED");

        // Registering here, independent of binding, lets DISCONNECTED broadcasts reach a waiting
        // DisconnectTask even outside bindService/unbindService.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDisconnectedReceiver, filter);
    }

    public void setServiceConnectionListener(IServiceConnectionListener listener) {
        mServiceConnectionListener = listener;
    }

    public void bindService() {
        Log.d(TAG, "bindService()");

        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // The running-services scan only logs whether the service already runs; binding proceeds
        // the same either way.
        List<ActivityManager.RunningServiceInfo> services= manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            Log.e(TAG, "bindService(): failed to query running services");
        }
        else {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (mServiceClass.getName().equals(service.service.getClassName())) {
                    Log.d(TAG, "bindService(): service is already running");
                }
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_ENABLED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_DISABLED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTING");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTING");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_ERROR");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_COLLISION");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STARTED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_FINISHED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STATE");

        // The receiver is registered before binding, so the state broadcasts answering the queries
        // sent in onServiceConnected are not missed.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);

        Intent intent = new Intent(mContext, mServiceClass);
        // BIND_AUTO_CREATE starts the service if needed. mBound becomes true later,
        // asynchronously, in onServiceConnected.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        Log.d(TAG, "unbindService()");

        // Unbinds only when a service instance was delivered by onServiceConnected and not yet
        // cleared by onServiceDisconnected.
        if (mBound && mServiceConnection.isConnected()) {
            mContext.unbindService(mServiceConnection);
        }

        mBound = false;

        // Only the general receiver is removed here; mDisconnectedReceiver stays registered.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean isCollision() {
        return mIsCollision;
    }

    public boolean isSynchronizing() {
        return mIsSynchronizing;
    }

    public boolean isDisconnecting() {
        return mIsDisconnecting;
    }

    public boolean isDisconnected() {
        return mIsDisconnected;
    }

    public boolean wasConnectionError() {
        return mWasConnectionError;
    }

    /**
     * Returns true only when bound, the configured protocol has a non-empty address, its transport
     * is up, and no connect is in progress or established. For example, BLUETOOTH with an empty
     * DEVICE_BLUETOOTH_ADDRESS returns false before the adapter is even queried.
     */
    public boolean canConnect() {
        if (!mBound)
            return false;

        Connection.Protocol communicationProtocol = (Connection.Protocol) mDatabase.getConstant("COMMUNICATION_PROTOCOL");
        switch (communicationProtocol) {
            case BLUETOOTH: {
                String address = mDatabase.getStringConstant("DEVICE_BLUETOOTH_ADDRESS");
                if ("".equals(address)) {
                    Log.d(TAG, "canConnect(): no Bluetooth central unit device configured");
                    return false;
                }

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    Log.e(TAG, "canConnect(): failed to get Bluetooth adapter");
                    return false;
                }

                // A disabled adapter blocks connecting; enable() asks the service to turn the
                // module on.
                if (!adapter.isEnabled()) {
                    Log.d(TAG, "canConnect(): Bluetooth module is not enabled");
                    return false;
                }

                break;
            }
            case ETHERNET: {
                String address = mDatabase.getStringConstant("DEVICE_ETHERNET_ADDRESS");
                if (address.isEmpty()) {
                    Log.d(TAG, "canConnect(): no device Ethernet address is configured");
                    return false;
                }

                // Any active, connected network passes this check; the network's transport type is
                // not inspected.
                ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    Log.e(TAG, "canConnect(): failed to get NetworkInfo");
                    return false;
                }

                if (!networkInfo.isConnected()) {
                    Log.e(TAG, "canConnect(): Ethernet connection is not connected");
                    return false;
                }

                break;
            }
            default:
                Log.e(TAG, "canConnect(): unknown communication protocol: " + communicationProtocol);
                return false;
        }

        // The connection-state check comes after the transport checks, so a call made while
        // connected still queries the database and the system services first.
        if (mIsConnecting || mIsConnected)
            return false;

        return true;
    }

    /**
     * Fire-and-forget: the result arrives later as a broadcast. When received, BROADCAST_ENABLED
     * triggers connectImmediately and BROADCAST_DISABLED triggers disconnect(false).
     */
    public void enable() {
        Log.d(TAG, "enable()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_ENABLE", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    public void disable() {
        Log.d(TAG, "disable()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_DISABLE", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    public void getPairedDevices() {
        Log.d(TAG, "getPairedDevices()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_PAIRED_DEVICES", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    public void getDiscoveredDevices() {
        Log.d(TAG, "getDiscoveredDevices()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_DISCOVERED_DEVICES", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    /**
     * Nothing is returned here. The receiver updates mIsConnected and related flags when
     * BROADCAST_CONNECTION_STATE arrives with its "connected" extra.
     */
    public void getConnectionState() {
        Log.d(TAG, "getConnectionState()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_CONNECTION_STATE", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    /**
     * The answer is expected as BROADCAST_SYNCHRONIZATION_STATE, whose "value" extra sets both the
     * collision and synchronizing flags.
     */
    public void getSynchronizationState() {
        Log.d(TAG, "getSynchronizationState()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_SYNCHRONIZATION_STATE", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    public void getWorkingState() {
        Log.d(TAG, "getWorkingState()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_WORKING_STATE", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    public void connect() {
        Log.d(TAG, "connect()");

        connectImmediately();
    }

    /**
     * Ignored while a DISCONNECTING broadcast is in effect. Otherwise any pending task is
     * cancelled, so its process exit is skipped, and a new task sends the disconnect and waits.
     */
    public void disconnect(boolean terminateProcess) {
        Log.d(TAG, "disconnect()");

        if (mIsDisconnecting)
            return;

        cancelDisconnect();

        mDisconnectTask = new DisconnectTask(terminateProcess);
        // AsyncTask.execute must run on the main thread; onPreExecute runs synchronously inside it
        // and sends ACTION_DISCONNECT.
        mDisconnectTask.execute();
    }

    public void cancelDisconnect() {
        Log.d(TAG, "cancelDisconnect()");

        if (mDisconnectTask != null) {
            // cancel(true) interrupts a background thread blocked in await. The resulting
            // InterruptedException clears mTerminateProcess, so a cancelled task does not exit the
            // process.
            mDisconnectTask.cancel(true);
            mDisconnectTask = null;
        }
    }

    /**
     * Before binding, the request is only remembered in mConnectWhenBound and replayed by
     * onServiceConnected; no intent is sent.
     */
    public void connectImmediately() {
        if (!mBound) {
            mConnectWhenBound = true;
            return;
        }

        Log.d(TAG, "connectImmediately()");

        if (!canConnect()) {
            Log.w(TAG, "connectImmediately(): application is unable to connect");
            return;
        }

        if (mIsConnecting) {
            Log.w(TAG, "connectImmediately(): application is already connecting");
            return;
        }

        if (mIsConnected) {
            Log.w(TAG, "connectImmediately(): application is already connected");
            return;
        }

        // Stops a pending disconnect so it cannot end the process after this new connection has
        // started.
        cancelDisconnect();

        // Set now rather than on the CONNECTING broadcast, so a second call made before that
        // broadcast is rejected by canConnect. It also ends the waitForDisconnected loop
        // condition.
        mIsConnecting = true;
        mWasConnectionError = false;

        Connection.Protocol communicationProtocol = (Connection.Protocol) mDatabase.getConstant("COMMUNICATION_PROTOCOL");
        String address;
        switch (communicationProtocol) {
            case BLUETOOTH:
                address = mDatabase.getStringConstant("DEVICE_BLUETOOTH_ADDRESS");
                Log.d(TAG, "connect(): connecting to Bluetooth device: " + address);
                break;
            case ETHERNET:
                address = mDatabase.getStringConstant("DEVICE_ETHERNET_ADDRESS");
                Log.d(TAG, "connect(): connecting to Ethernet device: " + address);
                break;
            default:
                Log.e(TAG, "connect(): unknown communication protocol");
                return;
        }

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_CONNECT", null, mContext, mServiceClass);
        // The service receives the configured address as the "device" string extra.
        intent.putExtra("device", address);
        mContext.startService(intent);
    }

    public void disconnectImmediately() {
        Log.d(TAG, "disconnectImmediately()");

        // Cleared before the request is sent, so a waiting DisconnectTask keeps looping until a
        // disconnected, error or state broadcast calls signalizeDisconnected.
        mIsDisconnected = false;

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_DISCONNECT", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    public void synchronizeIn() {
        Log.d(TAG, "synchronizeIn()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_SYNCHRONIZE_IN", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    public void synchronizeOut() {
        Log.d(TAG, "synchronizeOut()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_SYNCHRONIZE_OUT", null, mContext, mServiceClass);
        mContext.startService(intent);
    }

    /**
     * The typed overloads below forward the constant's id() to this method, so all of them send
     * the same ACTION_GET_CONSTANT intent.
     */
    public void getConstant(String id) {
        Log.d(TAG, "getConstant(): id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_CONSTANT", null, mContext, mServiceClass);
        intent.putExtra("id", id);
        mContext.startService(intent);
    }

    public void getConstant(ElektrobockConstant constant) {
        getConstant(constant.id());
    }

    public void getConstant(PocketHomeConstant constant) {
        getConstant(constant.id());
    }

    public void getConstant(ThermostatPT32Constant constant) {
        getConstant(constant.id());
    }

    // set constant

    public void setConstant(String id) {
        Log.d(TAG, "setConstant(): id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_SET_CONSTANT", null, mContext, mServiceClass);
        intent.putExtra("id", id);
        mContext.startService(intent);
    }

    public void setConstant(ElektrobockConstant constant) {
        setConstant(constant.id());
    }

    public void setConstant(PT41Constant constant) {
        setConstant(constant.id());
    }

    public void setConstant(PocketHomeConstant constant) {
        setConstant(constant.id());
    }

    public void setConstant(ThermostatPT32Constant constant) {
        setConstant(constant.id());
    }

    /**
     * The element type travels as the "type" extra and the numeric id as "id"; the service sends
     * the element data back asynchronously.
     */
    public void getElement(Element.Type type, int id) {
        Log.d(TAG, "getElement(): type: " + type + ", id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_ELEMENT", null, mContext, mServiceClass);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        mContext.startService(intent);
    }

    public void getElementInfo(Element.Type type, int id) {
        Log.d(TAG, "getElementInfo(): type: " + type + ", id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.GET_ELEMENT_INFO", null, mContext, mServiceClass);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        mContext.startService(intent);
    }

    public void getElementConfiguration(Element.Type type, int id) {
        Log.d(TAG, "getElementConfiguration(): type: " + type + ", id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.GET_ELEMENT_CONFIGURATION", null, mContext, mServiceClass);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        mContext.startService(intent);
    }

    public void setElement(Element.Type type, int id) {
        Log.d(TAG, "setElement(): type: " + type + ", id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_SET_ELEMENT", null, mContext, mServiceClass);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        mContext.startService(intent);
    }

    /**
     * Program requests carry only the numeric "id" extra.
     */
    public void getProgram(int id) {
        Log.d(TAG, "getProgram(): id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_GET_PROGRAM", null, mContext, mServiceClass);
        intent.putExtra("id", id);
        mContext.startService(intent);
    }

    public void setProgram(int id) {
        Log.d(TAG, "setProgram(): id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_SET_PROGRAM", null, mContext, mServiceClass);
        intent.putExtra("id", id);
        mContext.startService(intent);
    }

    /**
     * Listener callbacks are skipped when no listener was set.
     */
    private void invokeOnServiceConnected() {
        if (mServiceConnectionListener != null)
            mServiceConnectionListener.onServiceConnected();
    }

    private void invokeOnServiceConnectionFailed() {
        if (mServiceConnectionListener != null)
            mServiceConnectionListener.onServiceConnectionFailed();
    }

    private void invokeOnServiceDisconnected() {
        if (mServiceConnectionListener != null)
            mServiceConnectionListener.onServiceDisconnected();
    }

    /**
     * The flag is set and the signal sent while holding mLock, so a waiter cannot miss the update
     * between checking mIsDisconnected and calling await. signal wakes a single waiting thread.
     */
    private void signalizeDisconnected() {
        Log.d(TAG, "signalizeDisconnected()");

        mLock.lock();
        try {
            mIsDisconnected = true;
            mDisconnected.signal();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Broadcasts from LocalBroadcastManager arrive on the main thread. They update the flags and
     * can start a connect or a disconnect.
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver.onReceive(): action: " + action);
            switch (action) {
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_ENABLED":
                    connectImmediately();
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_DISABLED":
                    disconnect(false);
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTING":
                    // A new attempt clears any earlier error, so wasConnectionError reflects only
                    // the latest attempt.
                    mIsConnecting = true;
                    mWasConnectionError = false;
                    mIsConnected = false;
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTED":
                    mIsConnecting = false;
                    mIsConnected = true;
                    break;
                // While mIsDisconnecting is true, disconnect() returns early. Only the
                // DISCONNECTED broadcast and some error causes clear it.
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTING":
                    mIsConnecting = false;
                    mIsConnected = false;
                    mIsCollision = false;
                    mIsSynchronizing = false;
                    mIsDisconnecting = true;
                    break;
                // Arrives through mDisconnectedReceiver, since only that receiver's filter lists
                // this action.
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTED":
                    mIsConnecting = false;
                    mIsConnected = false;
                    mIsCollision = false;
                    mIsSynchronizing = false;
                    mIsDisconnecting = false;
                    signalizeDisconnected();
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTION_STATE": {
                    // The "connected" extra defaults to false, so a missing extra is treated as
                    // disconnected and wakes the disconnect waiter.
                    boolean isConnected = intent.getBooleanExtra("connected", false);
                    Log.d(TAG, "BroadcastReceiver.onReceive(): connected: " + isConnected);
                    if (isConnected) {
                        mIsConnecting = false;
                        mIsConnected = true;
                    } else {
                        mIsConnecting = false;
                        mIsConnected = false;
                        mIsCollision = false;
                        mIsSynchronizing = false;
                        signalizeDisconnected();
                    }
                    break;
                }
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_ERROR": {
                    // The cause is read as a Serializable extra; without it the broadcast is only
                    // logged.
                    ElektrobockService.Error cause = (ElektrobockService.Error)intent.getSerializableExtra("cause");
                    if (cause == null) {
                        Log.e(TAG, "BroadcastReceiver.onReceive(): cause missing");
                        break;
                    }
                    switch (cause) {
                        // With ETHERNET, this error starts a connect instead of recording a
                        // failure. For any other protocol it resets all flags like a failed
                        // connection, and return leaves onReceive directly.
                        case COULD_NOT_ENABLE: {
                            Connection.Protocol communicationProtocol = (Connection.Protocol) mDatabase.getConstant("COMMUNICATION_PROTOCOL");
                            if (communicationProtocol == Connection.Protocol.ETHERNET) {
                                connectImmediately();
                                return;
                            }

                            mIsConnecting = false;
                            mWasConnectionError = true;
                            mIsConnected = false;
                            mIsCollision = false;
                            mIsSynchronizing = false;
                            mIsDisconnecting = false;
                            signalizeDisconnected();
                            return;
                        }
                        // These three causes end the connection attempt and wake a disconnect
                        // waiter; any other cause leaves the flags unchanged.
                        case CONNECTION_NOT_POSSIBLE:
                        case CONNECTION_FAILED:
                        case NOT_RESPONDING:
                            mIsConnecting = false;
                            mWasConnectionError = true;
                            mIsConnected = false;
                            mIsCollision = false;
                            mIsSynchronizing = false;
                            mIsDisconnecting = false;
                            signalizeDisconnected();
                            break;
                    }
                    break;
                }
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_COLLISION":
                    mIsCollision = true;
                    break;
                // Synchronization also marks a collision, so isCollision is true for as long as
                // isSynchronizing is.
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STARTED":
                    mIsCollision = true;
                    mIsSynchronizing = true;
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_FINISHED":
                    mIsCollision = false;
                    mIsSynchronizing = false;
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STATE": {
                    // The "value" extra defaults to false and sets both flags together.
                    boolean value = intent.getBooleanExtra("value", false);
                    mIsCollision = value;
                    mIsSynchronizing = value;
                    break;
                }
                default:
                    Log.e(TAG, "BroadcastReceiver.onReceive(): unknown broadcast: " + action);
                    break;
            }
        }
    }

    /**
     * Implemented by the caller; ServiceConnection invokes these through the null-checking invoke
     * helpers.
     */
    public interface IServiceConnectionListener {
        void onServiceConnected();
        void onServiceConnectionFailed();
        void onServiceDisconnected();
    }

    /**
     * mService holds the local service instance and is non-null only between a successful
     * onServiceConnected and onServiceDisconnected.
     */
    private class ServiceConnection implements android.content.ServiceConnection {
        public ElektrobockService mService;

        public boolean isConnected() {
            return mService != null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "ServiceConnection.onServiceConnected()");
            // mBound is set before the service is checked, so it is true even when getService
            // returned null.
            mBound = true;
            // The cast requires the binder to be the service's own Binder class, which holds for a
            // service running in this process.
            ElektrobockService.Binder binder = (ElektrobockService.Binder) service;
            mService = binder.getService();
            if (mService == null) {
                Log.e(TAG, "ServiceConnection.onServiceConnected(): failed to bind to service");
                invokeOnServiceConnectionFailed();
            } else {
                // Handed over before the deferred connect below, so the service has its connection
                // thread before ACTION_CONNECT arrives.
                mService.setConnectionThread(mConnectionThread);
                if (mConnectWhenBound) {
                    mConnectWhenBound = false;
                    connectImmediately();
                }
                // These queries refresh the mirrored flags after binding, because broadcasts sent
                // before the receiver was registered were not received.
                getConnectionState();
                getSynchronizationState();
                getWorkingState();
                invokeOnServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "ServiceConnection.onServiceDisconnected()");
            // The listener is told before mService is cleared.
            invokeOnServiceDisconnected();
            mService = null;
        }
    }

    /**
     * Runs one disconnect: onPreExecute sends the request on the main thread, doInBackground waits
     * for confirmation, and it may call System.exit(0).
     */
    private class DisconnectTask extends AsyncTask<Void, Void, Void> {
        private boolean mTerminateProcess;

        public DisconnectTask(boolean terminateProcess) {
            mTerminateProcess = terminateProcess;
        }

        @Override
        public void onPreExecute() {
            Log.d(TAG, "DisconnectTask.onPreExecute()");
            super.onPreExecute();
            // Sending here instead of in doInBackground clears mIsDisconnected before the
            // background wait reads it.
            disconnectImmediately();
        }

        @Override
        public Void doInBackground(Void... params) {
            synchronized (this) {
                waitForDisconnected();
                // The process exits only when the wait ended without interruption and the task was
                // not cancelled.
                if (!isCancelled() && mTerminateProcess) {
                    Log.d(TAG, "DisconnectTask.doInBackground(): terminating application");
                    System.exit(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "onPostExecute()");
            super.onPostExecute(result);
            mDisconnectTask = null;
        }

        /**
         * Loops until mIsDisconnected is set or a new connect sets mIsConnecting; the loop also
         * absorbs spurious wakeups. The slice length is re-read on each pass: 120000 ms while
         * synchronizing, otherwise 20000 ms, with no overall limit.
         */
        private void waitForDisconnected() {
            Log.d(TAG, "waitForDisconnected(): start");

            mLock.lock();
            try {
                while (!mIsDisconnected && !mIsConnecting) {
                    int timeoutMillis = ConnectionHelper.this.isSynchronizing() ? SYNCHRONIZATION_TIMEOUT : TIMEOUT;
                    mDisconnected.await(timeoutMillis, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException exception) {
                Log.e(TAG, "waitForDisconnected(): waiting for disconnection was interrupted", exception);
                mTerminateProcess = false;
            } finally {
                mLock.unlock();
            }

            Log.d(TAG, "waitForDisconnected(): end");
        }
    }
}
