/*
 * Base for a thread that opens an outgoing connection to mAddress. Subclasses supply run and
 * report the result through the OnConnectedListener, together with the Handler set alongside it in
 * setOnConnectedListener. closeSocket closes mSocket and raises mIgnoreException first.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.os.Handler;

import com.evtevia.utils.Log;

import java.io.IOException;

public abstract class ConnectThread<_Socket extends Socket> extends BaseThread {

	private final static String TAG = "com.evtevia.elektrobockprotocol.connection.ConnectThread";

	public interface OnConnectedListener {

		void onConnectionFailure(String address, Exception exception);

		<_Socket extends Socket> void onConnected(String address, _Socket socket);
	}

	protected final String mAddress;
	protected _Socket mSocket;
	protected boolean mIgnoreException;
	protected OnConnectedListener mOnConnectedListener;
	protected Handler mOnConnectedHandler;

	public ConnectThread(String address) {
		
		super("ConnectThread");

		mAddress = address;
	}

	public void setOnConnectedListener(OnConnectedListener listener, Handler handler) {

		mOnConnectedListener = listener;
		mOnConnectedHandler = handler;
	}

	protected void closeSocket() {

		Log.d(TAG, "closeSocket()");

		try {
			if (mSocket != null) {
				// Raised before close and never reset here; mSocket is nulled only when close does
				// not throw.
				mIgnoreException = true;
				mSocket.close();
			}
			mSocket = null;
		} catch (IOException e) {

			Log.e(TAG, "closeSocket(): failed to close connection socket", e);
		}
	}
}
