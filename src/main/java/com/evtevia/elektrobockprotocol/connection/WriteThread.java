/*
 * Serializes outgoing messages onto a Socket's output stream from one background thread. Callers
 * enqueue byte arrays with write from any thread. run posts onPrepared, then takes messages in
 * order, writing and flushing each one while holding the monitor of mSocketLock, which closeSocket
 * also takes. Failures reach an IWriteThread.Listener through a Handler, except one that follows
 * terminate.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.os.Handler;

import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WriteThread extends BaseThread implements IWriteThread {

    private static final String TAG = "com.evtevia.elektrobockprotocol.connection.WriteThread";

    protected final Lock mSocketLock = new ReentrantLock();
    /**
     * Created with the default capacity of Integer.MAX_VALUE, so put effectively never waits for
     * space; messages still queued when the loop ends are never written.
     */
    private final BlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();

    protected Socket mSocket;
    protected OutputStream mOutputStream;
    protected IWriteThread.Listener mListener;
    protected Handler mHandler;

    /**
     * One-shot flag set by terminate; writeSocket clears it after swallowing one write failure.
     */
    private boolean mIgnoreException;

    public WriteThread(final Socket socket) {
        super("WriteThread");
        Log.d(TAG, "WriteThread()");

        mSocket = socket;
        mListener = null;

        try {
            mOutputStream = socket.getOutputStream();
        } catch (final IOException exception) {
            Log.e(TAG, "WriteThread(): failed to get output stream", exception);
            mOutputStream = null;
            invokeOnConnectionFailure(mSocket.getRemoteDevice(), exception);
        }
    }

    @Override
    public void setListener(final IWriteThread.Listener listener, final Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    @Override
    public void write(final byte[] data) {
        Log.v(TAG, "write(): writing: " + ByteArrayUtils.toString(data));
        try {
            // The array is queued by reference, so the caller must not change it until it has been
            // written.
            mQueue.put(data);
        } catch (final InterruptedException exception) {
            Log.e(TAG, "write(): queue is full", exception);
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "run(): start");

        if (mOutputStream == null) {
            Log.e(TAG, "run(): output stream was not initialized");
            invokeOnConnectionFailure(mSocket.getRemoteDevice(), new IOException("output stream was not initialized"));
            return;
        }

        invokeOnPrepared();

        while (!isInterrupted() && !isTerminated()) {
            try {
                // take blocks outside the monitor, so closeSocket can take the monitor while this
                // thread waits for the next message.
                final byte[] data = mQueue.take();
                synchronized (mSocketLock) {
                    if (mOutputStream != null) {
                        writeSocket(data);
                    } else {
                        Log.e(TAG, "run(): output stream was destroyed");
                        break;
                    }
                }
            } catch (final InterruptedException exception) {
                Log.d(TAG, "run(): waiting for queue was interrupted", exception);
                terminate();
                continue;
            }
        }

        Log.d(TAG, "run(): finish");
    }

    @Override
    public void terminate() {
        Log.d(TAG, "terminate()");
        super.terminate();
        mIgnoreException = true;
    }

    protected void closeSocket() {
        Log.d(TAG, "closeSocket()");
        try {
            // Held so the stream is not closed in the middle of a write and flush.
            synchronized (mSocketLock) {
                if (mOutputStream != null) {
                    mOutputStream.close();
                }
                mOutputStream = null;

                if (mSocket != null) {
                    mSocket.close();
                }
                mSocket = null;
            }
        } catch (final IOException exception) {
            Log.e(TAG, "closeSocket(): failed to close connection socket", exception);
        }
    }

    private void writeSocket(final byte[] data) {
        try {
            Log.v(TAG, "writeSocket(): writing: " + ByteArrayUtils.toString(data));
            mOutputStream.write(data);
            // Flushing right away means each message leaves as soon as it is taken from the queue,
            // not when a buffer fills.
            mOutputStream.flush();
        } catch (final IOException exception) {
            // The first failure after terminate is only logged, and the flag is cleared, so any
            // later failure is reported again.
            if (!mIgnoreException) {
                Log.e(TAG, "writeSocket(): failed to write data to socket", exception);
                invokeOnConnectionFailure(mSocket.getRemoteDevice(), exception);
                terminate();
            } else {
                mIgnoreException = false;
                Log.d(TAG, "writeSocket(): socket closed");
            }
        }
    }

    private void invokeOnPrepared() {
        // Posted through the handler so onPrepared runs on the handler's thread; if no listener or
        // handler is set yet, the event is dropped.
        if (mListener != null && mHandler != null) {
            mHandler.post(() -> mListener.onPrepared());
        }
    }

    private void invokeOnConnectionFailure(final String device, final Exception exception) {
        Log.e(TAG, "onConnectionFailure(): device: " + device, exception);
        if (mListener != null && mHandler != null) {
            mHandler.post(() -> mListener.onConnectionFailure(device, exception));
        }
    }
}
