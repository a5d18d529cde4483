/*
 * Manages one device link over a pluggable transport. connect starts a connect thread, plus an
 * accept thread when listening. Its onConnected callback replaces any read and write threads with
 * new ones on the new socket. The read thread's onPrepared marks the link connected and broadcasts
 * it. Failures from any thread reach onConnectionFailure, which either reconnects after a peer
 * reset or tears everything down. The thread fields are guarded by this object's monitor, and
 * mConnectThread also by mConnectThreadLock's monitor, which is nested inside the outer one
 * wherever both are held. Subclasses supply the transport-specific threads and the enable/disable
 * logic.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.content.Context;
import android.os.Handler;

import com.evtevia.elektrobockprotocol.helper.BroadcastsHelper;
import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Connection implements AcceptThread.OnConnectedListener, ConnectThread.OnConnectedListener {
    private static final String TAG = Connection.class.getName();

    public enum Protocol {
        BLUETOOTH(0), ETHERNET(1);

        public static final Protocol DEFAULT = BLUETOOTH;
        /**
         * Filled once from values() in the static block, so a code lookup is a single map hit.
         */
        private static final Map<Integer, Protocol> MAP = new HashMap<Integer, Protocol>();
        static {
            for (Protocol mode: values()) {
                MAP.put(mode.mValue, mode);
            }
        }

        /**
         * Unknown codes fall back to DEFAULT, e.g. fromValue(7) finds no entry and returns
         * BLUETOOTH.
         */
        public static Protocol fromValue(int value) {
            Protocol mode = MAP.get(value);
            if (mode == null) {
                mode = DEFAULT;
            }
            return mode;
        }

        private int mValue;
        Protocol(int value) {
            mValue = value;
        }
        public int value() {
            return mValue;
        }
    }

    /**
     * Used through its monitor in synchronized blocks, never through lock(), so isConnecting can
     * read mConnectThread without taking the connection's own monitor.
     */
    final protected Lock mConnectThreadLock = new ReentrantLock();
    protected boolean mIsReconnectEnabled;
    /**
     * Set by reconnect and cleared by the next onPrepared, so a restored link produces no second
     * connected broadcast.
     */
    protected boolean mIsReconnecting;
    protected boolean mFlushSocketOnConnect;
    protected boolean mFlushSocketOnConnectWhenEmpty;
    protected boolean mActive;
    /**
     * Set in onConnected and cleared by disconnect; reconnect copies it before tearing down.
     */
    protected String mConnectedDevice;
    protected Context mContext;
    protected BroadcastsHelper mBroadcasts;
    protected Socket mSocket;
    protected Handler mHandler;
    /**
     * When true, connect also starts an accept thread alongside the connect thread.
     */
    protected boolean mListen;
    protected boolean mIsConnected;
    /**
     * True only while disconnect(boolean) runs its locked teardown, so a peer reset reported
     * meanwhile is broadcast as a disconnect instead of triggering a reconnect.
     */
    protected boolean mIsDisconnecting;

    protected AcceptThread mAcceptThread;
    protected ConnectThread mConnectThread;
    protected IReadThread mReadThread;
    protected IWriteThread mWriteThread;

    /**
     * Both timeouts are cached so that a read thread created later in onConnected receives the
     * same values.
     */
    protected int mTimeout;
    protected int mFlushTimeout;

    /**
     * Forwards readiness, data and failures to this connection's overridable methods; it is
     * registered together with mHandler on every new read thread.
     */
    private final IReadThread.Listener mReadThreadListener = new IReadThread.Listener() {
        @Override
        public void onPrepared() {
            Log.d(TAG, "ReadThreadListener.onPrepared()");
            Connection.this.onPrepared();
        }

        @Override
        public void onReceive(byte[] buffer) {
            Log.v(TAG, "ReadThreadListener.onReceive(): received: " +
                    ByteArrayUtils.toString(buffer));
            Connection.this.onReceive(buffer);
        }

        @Override
        public void onConnectionFailure(String device, Exception e) {
            Connection.this.onConnectionFailure(device, e);
        }
    };

    /**
     * Only failures have an effect here; readiness is just logged, so the connected state depends
     * on the read thread alone.
     */
    private final IWriteThread.Listener mWriteThreadListener = new IWriteThread.Listener() {
        @Override
        public void onPrepared() {
            Log.d(TAG, "WriteThreadListener.onPrepared()");
        }

        @Override
        public void onConnectionFailure(String device, Exception e) {
            Connection.this.onConnectionFailure(device, e);
        }
    };

    public Connection(Context context, Handler handler) {
        // Without the flag, listen is false and no accept thread is ever started.
        this(context, handler, false);
    }

    public Connection(Context context, Handler handler, boolean listen) {
        mContext = context;
        mBroadcasts = new BroadcastsHelper(context);
        mHandler = handler;
        mListen = listen;
        mIsConnected = false;
        mConnectedDevice = null;
        mAcceptThread = null;
        mConnectThread = null;
        mReadThread = null;
        mWriteThread = null;
    }

    public abstract Protocol getProtocol();

    public abstract void onCreate();

    public abstract void onDestroy();

    public abstract boolean isSupported();

    public abstract boolean isEnabled();

    public abstract void enable();

    public abstract void disable();

    protected abstract AcceptThread createAcceptThread();

    /**
     *
     * @param device - a device which should be connected
     * @return connect thread
     */
    protected abstract ConnectThread createConnectThread(String device);

    /**
     *
     * @param socket - a socket to read data from
     * @return read thread
     */
    protected abstract <T extends Socket> IReadThread createReadThread(T socket);

    /**
     *
     * @param socket - a socket to write data to
     * @return write thread
     */
    protected abstract <T extends Socket> IWriteThread createWriteThread(T socket);


    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * True from the moment connect creates the connect thread until onConnected or disconnect
     * clears the reference.
     */
    public boolean isConnecting() {
        synchronized (mConnectThreadLock) {
            return mConnectThread != null;
        }
    }

    public boolean isReconnecting() {
        return mIsReconnecting;
    }

    public boolean isDisconnecting() {
        return mIsDisconnecting;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;

        // A running read thread picks up the new value at once; otherwise the cached value is
        // applied at the next onConnected.
        if (mReadThread != null) {
            mReadThread.setTimeout(mTimeout);
        }
    }

    public void setFlushTimeout(int timeout) {
        mFlushTimeout = timeout;

        if (mReadThread != null) {
            mReadThread.setFlushTimeout(mFlushTimeout);
        }
    }

    public void setFlushSocketOnConnect(boolean flush) {
        mFlushSocketOnConnect = flush;
    }

    public void setFlushSocketOnConnectWhenEmpty(boolean enable) {
        mFlushSocketOnConnectWhenEmpty = enable;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean isReconnectEnabled() {
        return mIsReconnectEnabled;
    }

    public void setReconnectEnabled(boolean enable) {
        mIsReconnectEnabled = enable;
    }

    public String getConnectedDevice() {
        return mConnectedDevice;
    }

    /**
     * Connects to the device. Returns true if connection process started or device is already
     * connecting or connected.
     * Returns false if device is invalid or the bluetooth module is disabled.
     *
     * @param device - a device which should be connected
     * @return true if connection process started or device is already connecting or connected,
     * false otherwise
     */
    public boolean connect(String device) {
        // A null device cannot be connected; reconnect relies on this false result when no device
        // was ever connected.
        if (device == null) {
            Log.e(TAG, "connect(): invalid device given");
            return false;
        }

        // The enabled check applies only to Bluetooth; ETHERNET goes straight on.
        if (getProtocol() == Protocol.BLUETOOTH && !isEnabled()) {
            Log.w(TAG, "connect(): communication module is not enabled");
            return false;
        }

        // Already connecting or connected counts as success and starts no new threads; these
        // checks run before any lock is taken.
        if (isConnecting()) {
            Log.w(TAG, "connect(): already connecting");
            return true;
        }

        if (isConnected()) {
            Log.w(TAG, "connect(): already connected");
            return true;
        }

        // Both monitors are held while the threads are created and started, so disconnect cannot
        // clear a thread between its creation and its start.
        synchronized (this) {
            if (mListen) {
                mAcceptThread = createAcceptThread();
                mAcceptThread.setOnConnectedListener(this, mHandler);
                mAcceptThread.start();
            }

            synchronized (mConnectThreadLock) {
                mConnectThread = createConnectThread(device);
                mConnectThread.setOnConnectedListener(this, mHandler);
                mConnectThread.start();
            }
        }

        Log.d(TAG, "connect(): finished");
        return true;
    }

    public void disconnect() {
        Log.d(TAG, "disconnect()");
        disconnect(true);
    }

    /**
     * Called with the socket from whichever of the accept or connect thread succeeds. The accept
     * thread is terminated, while the connect thread reference is only dropped.
     */
    @Override
    public void onConnected(String device, Socket socket) {
        synchronized (this) {
            mConnectedDevice = device;

            if (mAcceptThread != null) {
                mAcceptThread.terminate();
                mAcceptThread = null;
            }

            synchronized (mConnectThreadLock) {
                mConnectThread = null;

                // Read and write threads from a previous socket are terminated first, so they stop
                // delivering to the shared listeners before the new ones start.
                if (mReadThread != null) {
                    mReadThread.terminate();
                    mReadThread = null;
                }

                if (mWriteThread != null) {
                    mWriteThread.terminate();
                    mWriteThread = null;
                }
            }

            mSocket = socket;

            // Timeouts and the listener are set before start so the first reads already use them.
            mReadThread = createReadThread(mSocket);
            mReadThread.setTimeout(mTimeout);
            mReadThread.setFlushTimeout(mFlushTimeout);
            mReadThread.setListener(mReadThreadListener, mHandler);
            mReadThread.start();

            mWriteThread = createWriteThread(mSocket);
            mWriteThread.setListener(mWriteThreadListener, mHandler);

            // createWriteThread may hand back a thread that is already running; it is started only
            // when not alive.
            if (!mWriteThread.isAlive()) {
                mWriteThread.start();
            }
        }
    }

    /**
     * A reconnect happens only when reconnect is enabled and the message equals exactly
     * "Connection reset by peer". Any other failure, including a null message, sends
     * CONNECTION_FAILED and disconnects with a broadcast. For example, "Broken pipe" with
     * reconnect enabled still ends in an error and a disconnect.
     */
    @Override
    public void onConnectionFailure(String device, Exception e) {
        Log.e(TAG, "onConnectionFailure(): device: "+device, e);

        String exceptionMessage = e.getMessage();
        if (mIsReconnectEnabled && exceptionMessage != null && exceptionMessage.equals("Connection reset by peer")) {
            if (isDisconnecting()) {
                // if disconnect has been already requested don't reconnect, just signalize
                // that connection was reset
                mBroadcasts.sendDisconnectedBroadcast();
            } else {
                reconnect();
            }
        } else {
            //connection has been failed
            mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.CONNECTION_FAILED, e);
            disconnect(true);
        }
    }

    /**
     * The first preparation after connect broadcasts the connected device; after a reconnect it
     * only clears the flag.
     */
    protected void onPrepared() {
        Log.d(TAG, "onPrepared()");
        mIsConnected = true;

        if (mIsReconnecting) {
            mIsReconnecting = false;
        } else {
            mBroadcasts.sendConnectedBroadcast(mConnectedDevice);
        }
    }

    /**
     * Ignores data by default; MessageConnection overrides it to split the stream into messages.
     */
    protected void onReceive(byte[] buffer) {}

    /**
     * Teardown order: set the flag, clear the device, terminate and join the accept and connect
     * threads, terminate the read and write threads without waiting, close the socket, then reset
     * both flags.
     */
    protected void disconnect(boolean broadcast) {
        Log.d(TAG, "disconnect(): starting");

        synchronized (this) {
            mIsDisconnecting = true;

            mConnectedDevice = null;

            if (mAcceptThread != null) {
                mAcceptThread.terminate();

                // An interrupted join is only logged and the teardown continues.
                try {
                    mAcceptThread.join();
                } catch (InterruptedException e) {
                    Log.e(TAG, "disconnect(): waiting for accept thread was interrupted");
                }

                mAcceptThread = null;
            }

            synchronized (mConnectThreadLock) {
                if (mConnectThread != null) {
                    mConnectThread.terminate();

                    try {
                        mConnectThread.join();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "disconnect(): waiting for connect thread was interrupted");
                    }

                    mConnectThread = null;
                }
            }

            // The read and write threads are terminated but not joined, so they may still be
            // finishing after this returns.
            if (mReadThread != null) {
                mReadThread.terminate();
                mReadThread = null;
            }

            if (mWriteThread != null) {
                mWriteThread.terminate();
                mWriteThread = null;
            }

            Log.d(TAG, "disconnect(): closing socket");
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnect(): failed to close connection socket", e);
            }

            mIsConnected = false;
            mIsDisconnecting = false;
        }

        // The broadcast is sent after the monitor is released.
        if (broadcast) {
            mBroadcasts.sendDisconnectedBroadcast();
        }

        Log.d(TAG, "disconnect(): finished");
    }

    /**
     * Stores nothing while the link is down beyond the reconnect flag, and sends no disconnected
     * broadcast for the interim teardown.
     */
    protected void reconnect() {
        // mark as reconnecting so that no connected broadcast is sent once prepared again
        mIsReconnecting = true;
        // Copied first because disconnect clears mConnectedDevice.
        String device = mConnectedDevice;
        disconnect(false);
        // connect fails when the device is null (a failure before any onConnected) or Bluetooth is
        // disabled; then the flag is cleared and listeners learn the link is gone.
        if (!connect(device)) {
            // no reconnect started, the connection is gone
            mIsReconnecting = false;
            mBroadcasts.sendDisconnectedBroadcast();
        }
    }

}
