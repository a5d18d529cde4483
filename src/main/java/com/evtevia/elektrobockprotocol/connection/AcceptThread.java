/*
 * Base for a thread that waits for incoming connections on mServerSocket. Subclasses implement run
 * and report each result through the OnConnectedListener, together with the Handler set alongside
 * it in setOnConnectedListener. closeSocket shuts the server socket; the reference is nulled only
 * when close does not throw.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.os.Handler;

import com.evtevia.utils.Log;

import java.io.IOException;

public abstract class AcceptThread <_Socket extends Socket> extends BaseThread {

	private final static String TAG = "com.evtevia.elektrobockprotocol.connection.AcceptThread";

	public interface OnConnectedListener {
		void onConnectionFailure(String device, Exception exception);

		<_Socket extends Socket>
		void onConnected(String address, _Socket socket);
	}

	protected OnConnectedListener mOnConnectedListener;
	protected Handler mOnConnectedHandler;
	protected _Socket mServerSocket;

	public AcceptThread(String name) {

		super(name);
	}

	public void setOnConnectedListener(OnConnectedListener listener, Handler handler) {

		mOnConnectedListener = listener;
		mOnConnectedHandler = handler;
	}

	protected void closeSocket() {

		Log.d(TAG, "closeSocket()");

		try {
			if (mServerSocket != null) {
				mServerSocket.close();
			}
			mServerSocket = null;
		} catch (IOException ee) {
		
			Log.e(TAG, "closeSocket(): failed to close connection socket", ee);
		}
	}

	@Override
	abstract public void run();
}
