/*
 * Thread with a cooperative stop flag: terminate only sets the flag and does not interrupt the
 * thread, so run loops must poll isTerminated to exit.
 */
package com.evtevia.elektrobockprotocol.connection;

import com.evtevia.utils.Log;

public class BaseThread extends Thread {

	private final static String TAG = "com.evtevia.elektrobockprotocol.connection.BaseThread";

	private boolean mIsTerminated;

	public BaseThread(String name) {

		super(name);

		mIsTerminated = false;
	}

	public boolean isTerminated() {

		return mIsTerminated;
	}

	public void terminate() {

		Log.d(TAG, "terminate()");

		mIsTerminated = true;
	}
}
