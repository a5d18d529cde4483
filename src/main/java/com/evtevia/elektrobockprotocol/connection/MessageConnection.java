/*
 * Adds message framing and a response watchdog on top of Connection. Each outgoing message gets a
 * four-byte synchronization unit appended. Incoming bytes accumulate in a buffer that onReceive
 * splits at each unit, passing every non-empty message to onMessageReceived. While inactive, the
 * first read after preparation discards everything up to the last unit found. The watchdog is
 * restarted by connect, by sends while active and by reads while it runs, and is stopped when an
 * active connection receives a message. On timeout, an inactive connection also reports
 * NOT_RESPONDING and disconnects.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.content.Context;
import android.os.Handler;

import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;

public abstract class MessageConnection extends Connection {
    private static final String TAG = MessageConnection.class.getName();

    /**
     * Maximal time between sending a message and receiving response. If timeout is exceeded,
     * there was no response and device is not responding.
     */
    public static final int DEFAULT_WATCHDOG_TIMEOUT = 10 * 1000;

    public static final int WAITING_TIME = 500;

    /**
     * Appended to each outgoing message and searched for as the message separator in incoming
     * data.
     */
    private static final byte[] SYNCHRONIZATION_UNIT = {-3, -2, 13, 10};

    /**
     * Holds the bytes not yet split into messages, kept across onReceive calls.
     */
    private byte[] mReceivedBuffer = new byte[0];
    /**
     * Set by onPrepared and cleared once the inactive first read finds a unit.
     */
    private boolean mIsFirstRead;
    private Watchdog mWatchdog;
    private boolean mWatchdogEnabled = false;
    private int mWatchdogTimeout = DEFAULT_WATCHDOG_TIMEOUT;

    public MessageConnection(Context context, Handler handler, boolean useAcceptThread) {
        super(context, handler, useAcceptThread);

        createWatchdog();
    }

    protected abstract void onMessageReceived(byte[] message);
    protected abstract void onWatchdogTimeout();

    public boolean isWatchdogEnabled() {
        return mWatchdogEnabled;
    }

    public void setWatchdogEnabled(boolean enable) {
        mWatchdogEnabled = enable;
    }

    public void setWatchdogTimeout(int timeout) {
        mWatchdogTimeout = timeout;
        // The timeout is fixed when a watchdog is built, so a new one replaces the stopped old
        // one.
        createWatchdog();
    }

    public void sendMessage(byte[] message) {
        Log.v(TAG, "sendMessage(): message: " + ByteArrayUtils.toString(message));

        if (mWriteThread != null) {
            byte[] data = getMessage(message);
            mWriteThread.write(data);

            // Sends restart the watchdog only when it is enabled and the connection is active.
            if (mWatchdogEnabled && mActive) {
                mWatchdog.restart();
            }
        } else {
            Log.e(TAG, "sendMessage(): connected thread has been terminated");
        }
    }

    @Override
    public boolean connect(String device) {
        Log.d(TAG, "connect()");

        boolean isConnecting = super.connect(device);

        // Also restarts when connect returns true because the link is already connecting or
        // connected.
        if (mWatchdogEnabled && isConnecting) {
            mWatchdog.restart();
        }

        return isConnecting;
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect()");

        if (mWatchdogEnabled) {
            mWatchdog.stop();
        }

        super.disconnect();
    }

    @Override
    public void onConnectionFailure(String device, Exception e) {
        super.onConnectionFailure(device, e);
        Log.d(TAG, "onConnectionFailure()");

        if (mWatchdogEnabled) {
            mWatchdog.stop();
        }
    }

    protected byte[] getMessage(byte[] message) {
        // For example, a message {1, 2} becomes {1, 2} followed by the four unit bytes.
        return ByteArrayUtils.join(message, SYNCHRONIZATION_UNIT);
    }

    @Override
    protected void onPrepared() {
        super.onPrepared();
        Log.d(TAG, "onPrepared()");
        mIsFirstRead = true;
    }

    @Override
    protected void onReceive(byte[] buffer) {
        Log.v(TAG, "onReceive(): received: " + buffer.length);

        // New bytes are appended to whatever remained from earlier reads.
        mReceivedBuffer = ByteArrayUtils.join(mReceivedBuffer, buffer);
        Log.v(TAG, "onReceive(): buffer after join: "+mReceivedBuffer.length);

        if (!mActive && mIsFirstRead) {
            // if module is inactive, searches and cuts the last synchronization unit
            // and all messages before it
            int index = 0;
            int last = -1;

            // Scans to the last unit; for m1 U m2 U m3, last points at the second U and the cut
            // leaves only m3 in the buffer.
            while (true) {
                index = ByteArrayUtils.indexOf(mReceivedBuffer, SYNCHRONIZATION_UNIT, index);
                if (index == -1) {
                    break;
                } else {
                    last = index;
                    index = index + SYNCHRONIZATION_UNIT.length;
                }
            }

            if (last == -1) {
                // With no unit yet, the bytes stay buffered and mIsFirstRead stays true, so the
                // next read retries the trim on the larger buffer and no message is delivered
                // meanwhile.
                return;
            }

            mReceivedBuffer = ByteArrayUtils.cut(mReceivedBuffer, last+SYNCHRONIZATION_UNIT.length);
            Log.v(TAG, "onReceive(): buffer after cut: " + ByteArrayUtils.toString(mReceivedBuffer));

            mIsFirstRead = false;
        }

        if (mWatchdogEnabled && mWatchdog.isStarted()) {
            // watchdog has started which means we have sent message and waiting for response
            // restart the watchdog for the second read
            mWatchdog.restart();
        }

        // iterating through buffer in order to find all messages and extract them
        // messages are separated by synchronization unit
        while (isConnected()) {
            // Each outer pass extracts at most one message; the outer loop runs only while
            // connected, so bytes received earlier stay buffered.
            byte[] message = null;

            while (true) {
                int index = ByteArrayUtils.indexOf(mReceivedBuffer, SYNCHRONIZATION_UNIT, 0);
                if (index == -1) {
                    break;
                }

                Log.v(TAG, "onReceive(): synchronization unit index: " + index);
                // E.g. a buffer {5, 6} U {7} has index 2, giving message {5, 6} and leaving {7};
                // the next pass finds no unit and stops.
                if (index != 0) {
                    Log.v(TAG, "onReceive(): extracting message");
                    message = ByteArrayUtils.cut(mReceivedBuffer, 0, index);
                    mReceivedBuffer = ByteArrayUtils.cut(mReceivedBuffer, index+SYNCHRONIZATION_UNIT.length);
                    break;
                } else {
                    // A unit at the very start (a leading or doubled unit) is dropped by joining
                    // an empty head with the rest, and the search repeats.
                    Log.w(TAG, "onReceive(): double synchronization unit");
                    byte[] begin = ByteArrayUtils.cut(mReceivedBuffer, 0, 0);
                    byte[] end = ByteArrayUtils.cut(mReceivedBuffer, SYNCHRONIZATION_UNIT.length);
                    mReceivedBuffer = ByteArrayUtils.join(begin, end);
                }
            }

            if (message == null) {
                // there is no more valid messages in buffer, break
                break;
            } else if (message.length == 0) {
                Log.w(TAG, "onReceive(): received invalid message: (" +
                    ByteArrayUtils.toString(message) + ")");
            } else {
                // While active, a received message counts as the awaited response and stops the
                // watchdog.
                if (mActive) {
                    mWatchdog.stop();
                }

                onMessageReceived(message);
            }
        }
    }

    private void createWatchdog() {
        Log.d(TAG, "createWatchdog()");

        if (mWatchdog != null) {
            mWatchdog.stop();
        }

        // The subclass hook always runs first; an inactive connection then also broadcasts
        // NOT_RESPONDING and disconnects, which stops the watchdog if it is enabled.
        mWatchdog = new Watchdog(mWatchdogTimeout) {
            @Override
            public void onTimeout() {
                Log.e(TAG, "Watchdog.onTimeout(): device is not responding");
                MessageConnection.this.onWatchdogTimeout();

                if (!MessageConnection.this.mActive) {
                    MessageConnection.this.mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.NOT_RESPONDING);
                    MessageConnection.this.disconnect();
                }
            }
        };
    }

}
