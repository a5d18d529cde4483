/*
 * Runs a background loop that reads from a Socket's input stream and hands each chunk to an
 * IReadThread.Listener through a Handler, so callbacks run on the handler's thread. run can first
 * drain stale input, then posts onPrepared once and reads until the stream ends, a read fails, or
 * the thread is terminated or interrupted. Reads, the drain and closeSocket all synchronize on the
 * monitor of mSocketLock. terminate and closeSocket set mIgnoreException, so the read failure that
 * shutdown causes ends the loop without a failure callback.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.os.Handler;

import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReadThread extends BaseThread implements IReadThread {

    private static final String TAG = "com.evtevia.elektrobockprotocol.connection.ReadThread";
    private static final int BUFFER_SIZE = 1024;

    /**
     * Used only as a plain monitor through synchronized, never through lock(); run holds it for
     * the whole of each read, including time spent blocked waiting for data.
     */
    protected final Lock mSocketLock = new ReentrantLock();
    /**
     * When true, onPrepared is posted before the loop starts; when false, it is posted inside the
     * loop, under the monitor, just before the first read.
     */
    protected final boolean mActive;

    protected final boolean mFlushSocketOnConnect;
    /**
     * If set, the drain also does one blocking single-byte read after the buffered bytes are gone,
     * waiting up to the flush timeout; a failure there is reported as a connection failure.
     */
    protected boolean mFlushSocketOnConnectWhenEmpty;

    protected Socket mSocket;
    protected InputStream mInputStream;
    protected IReadThread.Listener mListener;
    protected Handler mHandler;

    /**
     * One-shot flag: set by terminate and closeSocket, and cleared by readSocket after it swallows
     * a single read failure.
     */
    private boolean mIgnoreException;
    private int mTimeout;
    private int mFlushTimeout;

    public ReadThread(final Socket socket, final boolean active, final boolean flushSocketOnConnect,
                      final boolean flushSocketOnConnectWhenEmpty) {
        super("ReadThread");
        Log.d(TAG, "ReadThread()");

        mSocket = socket;
        mActive = active;
        mFlushSocketOnConnect = flushSocketOnConnect;
        mFlushSocketOnConnectWhenEmpty = flushSocketOnConnectWhenEmpty;
        mListener = null;
        mInputStream = null;

        try {
            mInputStream = socket.getInputStream();
        } catch (final IOException exception) {
            Log.e(TAG, "ReadThread(): failed to get input stream", exception);
            invokeOnConnectionFailure(mSocket.getRemoteDevice(), exception);
        }
    }

    @Override
    public void setListener(final IReadThread.Listener listener, final Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    @Override
    public void setTimeout(final int timeout) {
        mTimeout = timeout;
        if (mSocket != null) {
            mSocket.setTimeout(timeout);
        }
    }

    @Override
    public void setFlushTimeout(final int flushTimeout) {
        mFlushTimeout = flushTimeout;
    }

    @Override
    public void run() {
        Log.d(TAG, "run(): start");

        if (mInputStream == null) {
            invokeOnConnectionFailure(mSocket.getRemoteDevice(), new IOException("input stream was not initialized"));
            return;
        }

        // Draining under the same monitor stops closeSocket from closing the stream mid-drain; a
        // failed drain has already reported and terminated, so run just returns.
        if (mFlushSocketOnConnect) {
            synchronized (mSocketLock) {
                if (!flushSocket()) {
                    return;
                }
            }
        }

        final byte[] response = new byte[BUFFER_SIZE];

        boolean firstRead = !mActive;
        if (mActive) {
            invokeOnPrepared();
        }

        while (!isInterrupted() && !isTerminated()) {
            synchronized (mSocketLock) {
                if (mInputStream == null) {
                    Log.e(TAG, "run(): input stream was destroyed");
                    break;
                }

                if (firstRead) {
                    Log.d(TAG, "run(): trying to read some data");
                }

                if (firstRead) {
                    invokeOnPrepared();
                    firstRead = false;
                }

                // A negative count means the stream ended or readSocket already handled a failure,
                // so the loop stops without further callbacks.
                final int bytes = readSocket(response);
                if (bytes < 0) {
                    break;
                }

                // Only the filled part of the 1024-byte buffer is passed on; for example, a 7-byte
                // read forwards indexes 0 to 6.
                final byte[] data = ByteArrayUtils.cut(response, 0, bytes);
                invokeOnReceive(data);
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
            mIgnoreException = true;
            // a read waiting for data holds the lock until the socket is closed
            if (mSocket != null) {
                mSocket.close();
            }
            synchronized (mSocketLock) {
                if (mInputStream != null) {
                    mInputStream.close();
                }
                mInputStream = null;

                if (mSocket != null) {
                    mSocket.close();
                }
                mSocket = null;
            }
        } catch (final IOException exception) {
            Log.e(TAG, "closeSocket(): failed to close connection socket", exception);
        }
    }

    /**
     * Read all data from the socket to make it empty
     *
     * @return true if socket was sucessfully flushed, otherwise false
     */
    private boolean flushSocket() {
        Log.d(TAG, "flushSocket()");

        final byte[] flush = new byte[BUFFER_SIZE];
        try {
            // Reads below use mFlushTimeout; the finally block restores mTimeout whether the drain
            // succeeds or fails.
            mSocket.setTimeout(mFlushTimeout);
            // available() counts bytes readable without blocking, so this loop discards only what
            // is already buffered, up to 1024 per pass.
            while (mInputStream.available() > 0) {
                final int bytes = mInputStream.read(flush);
                if (bytes < 0) {
                    throw new IOException("input stream is empty");
                }
                Log.d(TAG, "flushSocket(): skipping " + bytes + " bytes");
            }

            if (mFlushSocketOnConnectWhenEmpty) {
                final int bytes = mInputStream.read();
                if (bytes < 0) {
                    throw new IOException("input stream is empty");
                }
                Log.d(TAG, "flushSocket(): skipping another " + bytes + " bytes");
            }
            return true;
        } catch (final IOException exception) {
            Log.e(TAG, "flushSocket(): failed to read data from socket", exception);
            invokeOnConnectionFailure(mSocket.getRemoteDevice(), exception);
            terminate();
            return false;
        } finally {
            mSocket.setTimeout(mTimeout);
        }
    }

    private int readSocket(final byte[] response) {
        try {
            // InputStream.read blocks until at least one byte arrives, the stream ends, or an
            // exception is thrown, such as when closeSocket closes the socket.
            final int bytes = mInputStream.read(response);
            if (bytes < 0) {
                throw new IOException("input stream is empty");
            }
            return bytes;
        } catch (final IOException exception) {
            // An unexpected failure is reported and terminates the thread; an expected one clears
            // the flag, so only one failure is swallowed per shutdown request.
            if (!mIgnoreException) {
                Log.e(TAG, "readSocket(): failed to read data from socket", exception);
                invokeOnConnectionFailure(mSocket.getRemoteDevice(), exception);
                terminate();
            } else {
                mIgnoreException = false;
                Log.d(TAG, "readSocket(): socket closed");
            }
            return -1;
        }
    }

    private void invokeOnPrepared() {
        Log.d(TAG, "onPrepared()");
        // Without both a listener and a handler, the event is dropped rather than queued, so
        // setListener must come before run gets here.
        if (mListener != null && mHandler != null) {
            mHandler.post(() -> mListener.onPrepared());
        }
    }

    private void invokeOnReceive(final byte[] data) {
        if (mListener != null && mHandler != null) {
            mHandler.post(() -> mListener.onReceive(data));
        }
    }

    private void invokeOnConnectionFailure(final String device, final Exception exception) {
        Log.e(TAG, "onConnectionFailure(): device: " + device, exception);
        if (mListener != null && mHandler != null) {
            mHandler.post(() -> mListener.onConnectionFailure(device, exception));
        }
    }
}
