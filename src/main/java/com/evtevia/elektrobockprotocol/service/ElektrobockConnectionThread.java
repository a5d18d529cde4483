/*
 * Runs a dedicated looper thread that receives Intents as Handler messages and turns their actions
 * into calls on a command connection and the protocol object built on it. Subclasses choose the
 * transport by supplying the protocol type, the connection and the protocol instance. run() builds
 * the handler first, then the connection, then starts protocol updates, and destroys the
 * connection once the looper quits. Connection and protocol are rebuilt together whenever the
 * subclass reports a protocol type that differs from the live connection's. Query actions answer
 * through broadcasts rather than return values.
 */
package com.evtevia.elektrobockprotocol.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evtevia.elektrobockprotocol.connection.BaseThread;
import com.evtevia.elektrobockprotocol.connection.CommandConnection;
import com.evtevia.elektrobockprotocol.connection.Connection;
import com.evtevia.elektrobockprotocol.connection.DisconnectThread;
import com.evtevia.elektrobockprotocol.connection.bluetooth.IBluetoothConnection;
import com.evtevia.elektrobockprotocol.helper.BroadcastsHelper;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.utils.Log;

public abstract class ElektrobockConnectionThread extends BaseThread {

    private static final String TAG = ElektrobockConnectionThread.class.getName();

    /**
     * Passed to the broadcast helper and to each DisconnectThread.
     */
    private final Context mContext;

    /**
     * Null before run() builds it and after destroyConnection(); handleIntent drops every Intent
     * while it is null.
     */
    private CommandConnection mConnection;

    /**
     * Always created from the current mConnection and cleared together with it, so the two stay
     * paired.
     */
    private ElektrobockProtocol mProtocol;

    /**
     * Set by ACTION_DISCONNECT and cleared either by its completion listener or by a following
     * ACTION_CONNECT.
     */
    private DisconnectThread mDisconnectThread;

    /**
     * Written on this thread inside run() but read through getHandler, terminate and interrupt,
     * which may be called from other threads, hence volatile.
     */
    private volatile Handler mHandler;

    private BroadcastsHelper mBroadcasts;

    public ElektrobockConnectionThread(final Context context) {
        super("ElektrobockConnectionThread");
        mContext = context;
        mBroadcasts = new BroadcastsHelper(mContext);
    }

    @Override
    public void run() {
        Log.d(TAG, "run(): start");
        // The looper must exist before the Handler is created, because the Handler binds to the
        // calling thread's looper.
        Looper.prepare();
        mHandler = new IntentHandler(ElektrobockConnectionThread.this);
        // Runs after the handler exists because createConnection receives mHandler.
        reinitializeConnection();
        mProtocol.scheduleUpdates();
        // Blocks here until the looper is quit by terminate() or interrupt(); only then is the
        // connection torn down.
        Looper.loop();
        destroyConnection();
        Log.d(TAG, "run(): stop");
    }

    @Override
    public void terminate() {
        Log.d(TAG, "terminate()");
        // mHandler is still null if run() has not reached handler creation, in which case only the
        // base termination happens.
        if(mHandler != null) {
            mHandler.getLooper().quit();
        }
        super.terminate();
    }

    @Override
    public void interrupt() {
        Log.d(TAG, "interrupt()");
        if(mHandler != null) {
            mHandler.getLooper().quit();
        }
        super.interrupt();
    }

    /**
     * Returns null until run() has created the handler; messages posted to it must carry an Intent
     * in obj.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Rejects the Intent if no connection exists or it has no action; otherwise it may rebuild the
     * connection and then forwards to handleAction.
     */
    protected void handleIntent(final Intent intent) {
        if(mConnection == null) {
            Log.e(TAG, "handleIntent(): service not initialized");
            return;
        }

        String action = intent.getAction();

        if(action == null) {
            Log.e(TAG, "handleIntent(): no action given");
            return;
        }

        Log.d(TAG, "handleIntent(): action: " + action);

        // Only these actions trigger a rebuild: if getCommunicationProtocol() now returns a
        // different type than the live connection, for example after switching transports, a fresh
        // connection and protocol are created before the action runs.
        if(action.equals("com.evtevia.elektrobockprotocol.service.ACTION_ENABLE") ||
                action.equals("com.evtevia.elektrobockprotocol.service.ACTION_DISABLE") ||
                action.equals("com.evtevia.elektrobockprotocol.service.ACTION_GET_PAIRED_DEVICES") ||
                action.equals("com.evtevia.elektrobockprotocol.service.ACTION_GET_DISCOVERED_DEVICES") ||
                action.equals("com.evtevia.elektrobockprotocol.service.ACTION_CONNECT")) {
            if(mConnection.getProtocol() != getCommunicationProtocol()) {
                reinitializeConnection();
            }
        }

        handleAction(action, intent);
    }

    /**
     * Dispatches one action string; unknown actions are logged, and actions lacking a required
     * extra are logged and dropped by returning early.
     */
    protected void handleAction(final String action, final Intent intent) {
        Log.d(TAG, "handleAction(): action: " + action);

        switch (action) {
            default:
                Log.e(TAG, "handleAction(): unknown action: " + action);
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_PING":
                Log.d(TAG, "handleAction(): ping arrived");
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_ENABLE":
                mConnection.enable();
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_DISABLE":
                mConnection.disable();
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_PAIRED_DEVICES":
                // Device listing is only available when the connection implements the Bluetooth
                // interface; other connections log the request as invalid.
                if(mConnection instanceof IBluetoothConnection) {
                    ((IBluetoothConnection)mConnection).getPairedDevices();
                } else {
                    Log.e(TAG, "handleAction(): invalid request: com.evtevia.elektrobockprotocol.service.ACTION_GET_PAIRED_DEVICES");
                }
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_DISCOVERED_DEVICES":
                if(mConnection instanceof IBluetoothConnection) {
                    ((IBluetoothConnection)mConnection).getDiscoveredDevices();
                } else {
                    Log.e(TAG, "handleAction(): invalid request: com.evtevia.elektrobockprotocol.service.ACTION_GET_DISCOVERED_DEVICES");
                }
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_CONNECT":
                // The "device" extra carries the address handed to the protocol.
                final String address = intent.getStringExtra("device");
                if(address == null) {
                    Log.e(TAG, "handleAction(): no device given");
                    return;
                }
                // A disconnect still in progress is interrupted and forgotten before the new
                // connect starts.
                if(mDisconnectThread != null) {
                    mDisconnectThread.interrupt();
                    mDisconnectThread = null;
                }
                mProtocol.connect(address);
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_DISCONNECT":
                // Disconnecting runs on its own thread; the listener is given mHandler, and on
                // completion it clears the reference and rebuilds the connection if the protocol
                // type changed meanwhile.
                mDisconnectThread = new DisconnectThread(mContext, mProtocol);
                mDisconnectThread.setOnDisconnectedListener(() -> {
                    mDisconnectThread = null;
                    if(mConnection.getProtocol() != getCommunicationProtocol()) {
                        reinitializeConnection();
                    }
                }, mHandler);
                mDisconnectThread.start();
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_CONNECTION_STATE":
                // State queries reply through broadcasts, not return values.
                mBroadcasts.sendConnectionStateBroadcast(mConnection.isConnected());
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_SYNCHRONIZATION_STATE":
                mBroadcasts.sendSynchronizationStateBroadcast(mProtocol.isSynchronizing());
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_WORKING_STATE":
                mBroadcasts.sendWorkingStateBroadcast(mProtocol.isWorking());
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_SYNCHRONIZE_OUT":
                // Both synchronization directions call initializeSynchronization() before starting
                // the transfer.
                mProtocol.initializeSynchronization();
                mProtocol.synchronizeOut();
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_SYNCHRONIZE_IN":
                mProtocol.initializeSynchronization();
                mProtocol.synchronizeIn();
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_CONSTANT":
                final String id = intent.getStringExtra("id");
                if(id == null) {
                    Log.e(TAG, "handleAction(): no id given");
                    return;
                }
                mProtocol.getConstant(id);
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_SET_CONSTANT":
                final String _id = intent.getStringExtra("id");
                if(_id == null) {
                    Log.e(TAG, "handleAction(): no id given");
                    return;
                }
                mProtocol.setConstant(_id);
                break;

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_ELEMENT": {
                // The "type" extra must be a serialized Element.Type; a missing extra yields null.
                final Element.Type type = (Element.Type)intent.getSerializableExtra("type");
                if (type == null) {
                    Log.e(TAG, "handleAction(): no type given");
                    return;
                }
                // Integer.MIN_VALUE serves as the "missing" marker, so an id of exactly
                // Integer.MIN_VALUE is treated as absent.
                final int identifier = intent.getIntExtra("id", Integer.MIN_VALUE);
                if (identifier == Integer.MIN_VALUE) {
                    Log.e(TAG, "handleAction(): no identifier given");
                    return;
                }
                mProtocol.getElement(type, identifier);
                break;
            }

            // Same extras and checks as ACTION_GET_ELEMENT, but requests the element's info
            // instead.
            case "com.evtevia.elektrobockprotocol.service.GET_ELEMENT_INFO": {
                final Element.Type type = (Element.Type)intent.getSerializableExtra("type");
                if (type == null) {
                    Log.e(TAG, "handleAction(): no type given");
                    return;
                }
                final int identifier = intent.getIntExtra("id", Integer.MIN_VALUE);
                if (identifier == Integer.MIN_VALUE) {
                    Log.e(TAG, "handleAction(): no identifier given");
                    return;
                }
                mProtocol.getElementInfo(type, identifier);
                break;
            }

            // Same extras and checks again, requesting the element's configuration.
            case "com.evtevia.elektrobockprotocol.service.GET_ELEMENT_CONFIGURATION": {
                final Element.Type type = (Element.Type)intent.getSerializableExtra("type");
                if (type == null) {
                    Log.e(TAG, "handleAction(): no type given");
                    return;
                }
                final int identifier = intent.getIntExtra("id", Integer.MIN_VALUE);
                if (identifier == Integer.MIN_VALUE) {
                    Log.e(TAG, "handleAction(): no identifier given");
                    return;
                }
                mProtocol.getElementConfiguration(type, identifier);
                break;
            }

            case "com.evtevia.elektrobockprotocol.service.ACTION_SET_ELEMENT": {
                final Element.Type type = (Element.Type)intent.getSerializableExtra("type");
                if (type == null) {
                    Log.e(TAG, "handleAction(): no type given");
                    return;
                }
                final int identifier = intent.getIntExtra("id", Integer.MIN_VALUE);
                if (identifier == Integer.MIN_VALUE) {
                    Log.e(TAG, "handleAction(): no identifier given");
                    return;
                }
                mProtocol.setElement(type, identifier);
                break;
            }

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_PROGRAM": {
                // The program index is read from the "id" extra, with the same Integer.MIN_VALUE
                // marker for a missing value.
                final int index = intent.getIntExtra("id", Integer.MIN_VALUE);
                if (index == Integer.MIN_VALUE) {
                    Log.e(TAG, "handleAction(): no program identifier given");
                    return;
                }
                mProtocol.getProgram(index);
                break;
            }

            case "com.evtevia.elektrobockprotocol.service.ACTION_SET_PROGRAM": {
                final int index = intent.getIntExtra("id", Integer.MIN_VALUE);
                if (index == Integer.MIN_VALUE) {
                    Log.e(TAG, "handleAction(): no program identifier given");
                    return;
                }
                mProtocol.setProgram(index);
                break;
            }

            case "com.evtevia.elektrobockprotocol.service.ACTION_GET_TEMPERATURE_STATISTICS": {
                mProtocol.getTemperatureStatistics();
                break;
            }
        }
    }

    /**
     * Compared against mConnection.getProtocol() to decide whether the connection must be rebuilt.
     */
    protected abstract Connection.Protocol getCommunicationProtocol();

    /**
     * Called on this thread with the looper's handler, which already exists at every call.
     */
    protected abstract CommandConnection createConnection(Handler handler);

    /**
     * Called right after createConnection with its result, which may be null.
     */
    protected abstract ElektrobockProtocol createProtocol(CommandConnection connection);

    /**
     * Static, holding an explicit thread reference, so the Handler class does not capture an
     * implicit outer instance.
     */
    private static class IntentHandler extends Handler {

        private ElektrobockConnectionThread mThread;

        public IntentHandler(final ElektrobockConnectionThread thread) {
            mThread = thread;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message's obj must be an Intent; any other type fails the cast.
            Intent intent  = (Intent)msg.obj;
            mThread.handleIntent(intent);
        }
    }

    /**
     * Tears down the old pair first, then builds connection and protocol; if the connection is
     * null the protocol is still created from it, but onCreate is skipped.
     */
    private void reinitializeConnection() {
        Log.d(TAG, "reinitializeConnection()");
        destroyConnection();
        mConnection = createConnection(mHandler);
        mProtocol = createProtocol(mConnection);
        if(mConnection == null) {
            Log.e(TAG, "reinitializeConnection(): failed to create connection");
            return;
        }
        mConnection.onCreate();
    }

    private void destroyConnection() {
        Log.d(TAG, "destroyConnection()");
        // Calls onDestroy before dropping the reference; a second call finds both fields null and
        // does nothing.
        if(mConnection != null) {
            mConnection.onDestroy();
            mConnection = null;
        }
        if(mProtocol != null) {
            mProtocol = null;
        }
    }
}
