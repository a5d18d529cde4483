/*
 * Keeps a priority queue of outgoing commands over a message connection and runs them one at a
 * time. addCommand queues a command and, when the link is active and nothing is in flight, polls
 * it into mCurrentCommand and sends its bytes. onMessageReceived pairs each incoming message with
 * mCurrentCommand, reports it to the Listener, retries or fails it, then sends the next command.
 * The queue object is also the lock and wait/notify monitor for every queue method, so waitQueue
 * can block until the queue drains. Watchdog timeouts and connection events feed the same retry
 * and Listener paths.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.content.Context;
import android.os.Handler;

import com.evtevia.elektrobockprotocol.Config;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.NoData;
import com.evtevia.elektrobockprotocol.commands.NoUpdate;
import com.evtevia.elektrobockprotocol.commands.Update;
import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;

import java.util.Iterator;

/**
 * Implements Command connection with a command queue.
 */
public abstract class CommandConnection extends MessageConnection {

	private final static String TAG = "com.evtevia.elektrobockprotocol.connection.CommandConnection";

	public interface Listener {
		void onConnected();
		void onDisconnected();
		void onTimeout();
		void onQueueNonEmpty();
		void onQueueEmpty();
		void onLastWriteCommandPolled();
		void onCommandResponse(Command request, Command response);
		void onCommandFailed(Command request, Command response);
	}

	/**
	 * Upper bound on waitQueue's total waiting; with its 500 ms step this allows 40 counted waits,
	 * about 20 s.
	 */
	public static final int DISCONNECT_TIMEOUT = 20_000; // ms

	/**
	 * Number of attempts to send request
	 */
	public static final int ATTEMPTS = Config.SEND_COMMAND_ATTEMPTS;

	/**
	 * Also the monitor for every synchronized block and wait/notifyAll here; CommandQueue's own
	 * synchronized(this) locks the same object.
	 */
	private final CommandQueue mCommandQueue = new CommandQueue();
	protected int mSendDelay;
	/**
	 * Command last sent and still awaiting a reply; null means nothing is in flight, which is what
	 * lets addCommand and onMessageReceived send the next one.
	 */
	private Command mCurrentCommand;
	protected Listener mListener;
	private int mSequence = 0;
	/**
	 * Set when a WRITE command is queued and cleared by pollCommand once no WRITE is left queued,
	 * so onLastWriteCommandPolled fires once per run of writes.
	 */
	private boolean mWriteWasAdded;

	public CommandConnection(Context context, Handler handler, boolean listen) {

		super(context, handler, listen);
	}

	public void setListener(Listener listener) {

		mListener = listener;
	}

	public void setSendDelay(int sendDelay) {

		mSendDelay = sendDelay;
	}

	/**
	 * Return true if queue contains no commands or only a single NoData command
	 */
	public boolean isQueueEmpty() {

		// A queue holding only a NoData command counts as drained for waitQueue and for the
		// onQueueEmpty checks.
		return mCommandQueue.isEmpty() || (mCommandQueue.size() == 1 && mCommandQueue.contains(NoData.class));
	}

	public Command pollCommand() {

		Log.d(TAG, "pollCommand(): size: " + mCommandQueue.size());

		synchronized (mCommandQueue) {
			if (mCommandQueue.isEmpty()) {
				return null;
			}
			// The head taken by the comparator's order becomes the in-flight command; notifyAll
			// wakes waitQueue to recheck.
			mCurrentCommand = mCommandQueue.poll();
			mCommandQueue.notifyAll();
			if (mWriteWasAdded && !mCommandQueue.contains(Command.Type.WRITE)) {
				mWriteWasAdded = false;
				invokeOnLastWriteCommandPolled();
			}
			Log.d(TAG, "pollCommand(): command: " + Log.toString(mCurrentCommand));
			return mCurrentCommand;
		}
	}

	public boolean containsCommand(int type) {

		synchronized (mCommandQueue) {

			return mCommandQueue.contains(type);
		}
	}

	/**
	 * Clears command queue
	 */
	public void clearQueue() {

		clearQueue(false);
	}

	/**
	 * Clears command queue and raise onQueueEmpty() event.
	 *
	 * @param noEvent no handling of onQueueEmpty()
	 */
	public void clearQueue(boolean noEvent) {

		Log.d(TAG, "clearQueue()");

		synchronized (mCommandQueue) {
			mCommandQueue.clear();
			// The in-flight command is dropped too, so a late reply reaches onMessageReceived with
			// no request and is decoded as an unsolicited message.
			mCurrentCommand = null;
			mCommandQueue.notifyAll();
			if (!noEvent) {
				onQueueEmpty();
			}
		}
	}

	/**
	 * Removes all instances of a command from queue
	 *
	 * @param type of command to remove
	 */
	public void clearQueue(int type) {

		clearQueue(type, false);
	}

	/**
	 * Removes all instances of a command from queue
	 *
	 * @param type    of command to remove
	 * @param noEvent no handling of onQueueEmpty()
	 */
	public void clearQueue(int type, boolean noEvent) {

		Log.d(TAG, "clearQueue(): type: " + type);

		synchronized (mCommandQueue) {
			Iterator<Command> it = mCommandQueue.iterator();
			while (it.hasNext()) {
				Command request = it.next();
				if (request.isType(type)) {
					it.remove();
				}
			}

			// The in-flight command is forgotten if it matches the type; onQueueEmpty fires only
			// when nothing is left in flight.
			if (mCurrentCommand != null) {
				if (mCurrentCommand.isType(type)) {
					mCurrentCommand = null;
				}
			}

			mCommandQueue.notifyAll();

			if (!noEvent && (mCurrentCommand == null) && isQueueEmpty()) {
				onQueueEmpty();
			}
		}
	}

	/**
	 * Removes all instances of commands from queue except specified type
	 *
	 * @param type of command to keep
	 */
	public void clearQueueExcept(int type) {

		clearQueueExcept(type, false);
	}

	/**
	 * Removes all instances of commands from queue except specified type
	 *
	 * @param type    of command to keep in queue
	 * @param noEvent no handling of onQueueEmpty()
	 */
	public void clearQueueExcept(int type, boolean noEvent) {

		Log.d(TAG, "clearQueueExcept(): type: " + type);

		synchronized (mCommandQueue) {
			mCommandQueue.filter(type);

			// The in-flight command is dropped too unless it is of the kept type.
			if (mCurrentCommand != null && !mCurrentCommand.isType(type)) {
				mCurrentCommand = null;
			}

			mCommandQueue.notifyAll();

			if (!noEvent && (mCurrentCommand == null) && isQueueEmpty()) {
				onQueueEmpty();
			}
		}
	}

	/**
	 * Adds command to queue. Sends next command if connection is active and no command is in progress.
	 *
	 * @param command to be added to queue
	 */
	public void addCommand(Command command) {
		
		Log.d(TAG, "addCommand(): command: " + Log.toString(command) + ", queueSize: " + mCommandQueue.size() + ", currentCommand: " + Log.toString(mCurrentCommand));

		synchronized (mCommandQueue) {
			// Emptiness is sampled before adding, so onQueueNonEmpty fires only on the change from
			// empty, including from a queue holding just NoData.
			boolean isQueueWasEmpty = isQueueEmpty();

			addCommandInternal(command);

			if (isQueueWasEmpty) {
				onQueueNonEmpty();
			}

			// Sends only when idle; otherwise the next command goes out from onMessageReceived or
			// onWatchdogTimeout.
			if (mActive && (mCommandQueue.size() > 0) && (mCurrentCommand == null)) {
				sendCommand(pollCommand());
			}
		}
	}

	public void sendCommand(Command command) {

		Log.d(TAG, "sendCommand(): command: " + Log.toString(command));

		if (command == null) {
			Log.e(TAG, "sendCommand(): command is null");
			return;
		}
		// When not connected, the command is reported through an error broadcast and is not
		// requeued.
		if (!isConnected()) {
			Log.e(TAG, "sendCommand(): not connected");
			mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.NOT_CONNECTED, command);
			return;
		}
		synchronized (mCommandQueue) {
			// The delay runs while the queue lock is held, so other queue operations wait with it.
			if (mSendDelay > 0) {
				try {
					Thread.sleep(mSendDelay);
				} catch (InterruptedException e) {
					Log.e(TAG, "sendCommand(): waiting was interrupted");
				}
			}
			Log.d(TAG, "sendCommand(): sending command: " + Log.toString(command));
			sendMessage(command.toArray());
		}
	}

	public void waitQueue() {

		Log.d(TAG, "waitQueue()");

		final int WAIT_ATTEMPT_INTERVAL = 500; // ms

		if (mCurrentCommand != null || !isQueueEmpty()) {
			synchronized (mCommandQueue) {
				// Ends when the link drops, when nothing is in flight and the queue is empty, or
				// after 40 counted waits (20 000 / 500). wait releases the lock so replies can be
				// processed meanwhile; an interrupted wait is not counted.
				for (int k = 0; isConnected(); ) {
					if (k >= (DISCONNECT_TIMEOUT / WAIT_ATTEMPT_INTERVAL)) {
						Log.e(TAG, "waitQueue(): too many attempts");
						break;
					}
					if (mCurrentCommand == null && isQueueEmpty()) {
						Log.d(TAG, "waitQueue(): all commands are sent and processed");
						break;
					}
					try {
						Log.d(TAG, "waitQueue(): waiting when all commands are sent and processed " + WAIT_ATTEMPT_INTERVAL + " ms, attempt: " + k);

						mCommandQueue.wait(WAIT_ATTEMPT_INTERVAL);
						k++;
					} catch (InterruptedException ee) {
						Log.e(TAG, "waitQueue(): waiting interrupted");
					}
				}
			}

		}
	}

	@Override
	public void disconnect() {

		Log.d(TAG, "disconnect()");

		// Set before draining so that retryCommand stops retrying commands that are neither WRITE
		// nor CONTROL while the queue empties.
		mIsDisconnecting = true;

		waitQueue();

		super.disconnect();

		mHandler.post(this::invokeOnDisconnected);
	}

	@Override
	public void onConnectionFailure(String device, Exception e) {

		Log.e(TAG, "onConnectionFailure()");

		super.onConnectionFailure(device, e);

		// The queue is kept after a failure unless a disconnect is under way.
		if (isDisconnecting()) {
			clearQueue();
		}

		invokeOnDisconnected();
	}

	@Override
	public void onPrepared() {
		
		Log.d(TAG, "onPrepared()");

		super.onPrepared();

		invokeOnConnected();
	}

	@Override
	public void onWatchdogTimeout() {
		
		Log.e(TAG, "onWatchdogTimeout()");

		// A timed-out in-flight command goes through the same retry rules as a failed reply, with
		// a null response; if requeued, the next head is sent at once.
		invokeOnTimeout();

		synchronized (mCommandQueue) {
			if (mCurrentCommand != null) {
				retryCommand(mCurrentCommand, null);
				if (mActive && !isQueueEmpty()) {
					sendCommand(pollCommand());
				}
			}
		}
	}

	@Override
	public void onMessageReceived(byte[] data) {

		Log.v(TAG, "onMessageReceived(): message: (" + ByteArrayUtils.toString(data) + "), currentCommand: " + Log.toString(mCurrentCommand));

		synchronized (mCommandQueue) {
			Command request = mCurrentCommand;
			// A NoUpdate message is passed on without ending the in-flight command, so the request
			// keeps waiting for its own reply.
			if (NoUpdate.testData(data)) {
				invokeOnCommandResponse(request, new NoUpdate(data));
			} else {
				boolean currentCommandSucceeded = false;
				Command response = null;
				// A message with no pending request counts as success and is decoded only by the
				// generic Command.createCommand.
				if (request == null) {
					currentCommandSucceeded = true;
				} else {
					response = request.createResponse(data);
					// A null or Error response marks the request failed; the generic decode below
					// still gives the listener a response to report when createResponse returned
					// null.
					if (response != null && !(response instanceof com.evtevia.elektrobockprotocol.commands.Error)) {
						currentCommandSucceeded = true;
					}
				}

				if (response == null) {
					response = Command.createCommand(data);
				}

				if (!currentCommandSucceeded) {
					Log.w(TAG, "onMessageReceived(): invalid command response: (" + ByteArrayUtils.toString(data) + "), request: " + Log.toString(request));

					// retryCommand runs while mCurrentCommand still holds the request, so a
					// requeued copy is not sent by addCommand here; it goes out after
					// mCurrentCommand is cleared below.
					retryCommand(request, response);
				}

				if (response == null) {
					Log.w(TAG, "onMessageReceived(): failed to decode response message: (" + ByteArrayUtils.toString(data) + "), request: " + Log.toString(request));
				} else {
					Log.d(TAG, "onMessageReceived(): response: " + Log.toString(response));

					invokeOnCommandResponse(request, response);
					// The request's own onResponse callback runs only on success, after the
					// listener has been told.
					if (currentCommandSucceeded && request != null && request.onResponse != null) {
						request.onResponse.run(response);
					}
				}

				mCurrentCommand = null;
				mCommandQueue.notifyAll();

				Log.v(TAG, "onMessageReceived(): isQueueEmpty: " + isQueueEmpty() + ", currentCommand: " + Log.toString(mCurrentCommand));

				// While inactive, queued commands are sent only after an Update reply.
				if (mActive) {
					if (!isQueueEmpty()) {
						sendCommand(pollCommand());
					}
				} else if (response instanceof Update && !mCommandQueue.isEmpty()) {
					sendCommand(pollCommand());
				}

				if ((mCurrentCommand == null || (mCurrentCommand instanceof NoData)) && isQueueEmpty()) {
					onQueueEmpty();
				}
			}
		}
	}

	/**
	 * Raise onQueueNonEmpty() event
	 */
	protected void onQueueNonEmpty() {

		Log.d(TAG, "onQueueNonEmpty()");

		invokeOnQueueNonEmpty();
	}

	/**
	 * Raise onQueueEmpty() event
	 */
	protected void onQueueEmpty() {

		Log.d(TAG, "onQueueEmpty()");

		invokeOnQueueEmpty();
	}

	/**
	 * Adds command to queue.
	 * Removes all same commands first if the command is of type 8.
	 */
	private void addCommandInternal(Command command) {

		// For an UPDATE command, queued commands isSame with it are removed, so only the newest
		// copy stays queued.
		if (command.isType(Command.Type.UPDATE)) {
			Iterator<Command> iterator = mCommandQueue.iterator();
			while (iterator.hasNext()) {
				Command next = iterator.next();
				if (next.isSame(command)) {
					iterator.remove();
				}
			}
		}

		// Read and incremented under the queue lock, since addCommand is the only caller.
		command.sequence = mSequence++;

		mCommandQueue.offer(command);

		if (!mWriteWasAdded && command.isType(Command.Type.WRITE)) {

			Log.d(TAG, "addCommandInternal(): scheduling change counter update");

			mWriteWasAdded = true;
		}
	}

	private void retryCommand(Command request, Command response) {

		Log.w(TAG, "retryCommand(): request: " + Log.toString(request) + ", attempt: " + request.attempt + ", currentCommand: " + Log.toString(mCurrentCommand));

		synchronized (mCommandQueue) {
			boolean retry;
			boolean repeat;

			// A REQUIRED command is retried with no limit, a REPEAT command only while attempt is
			// below ATTEMPTS, any other command fails at once. Example: with ATTEMPTS of 3, a
			// REPEAT command at attempt 3 fails.
			repeat = mCurrentCommand.isType(Command.Type.REPEAT);
			retry = mCurrentCommand.isType(Command.Type.REQUIRED) ||
					mCurrentCommand.attempt < ATTEMPTS && repeat;

			// While disconnecting, only WRITE and CONTROL commands are retried.
			if (mCurrentCommand != null && retry && !(isDisconnecting() && !mCurrentCommand.isType(Command.Type.WRITE) && !mCurrentCommand.isType(Command.Type.CONTROL))) {
				request.attempt++;
				// A retried command gets RETRY priority and goes back through addCommand, which
				// may fire onQueueNonEmpty.
				request.priority = Command.Priority.RETRY;
				addCommand(request);
			} else {
				// On failure the in-flight command is cleared and reported with the response,
				// which is null after a timeout.
				Command command = mCurrentCommand;
				mCurrentCommand = null;
				invokeOnCommandFailed(command, response);
				mCommandQueue.notifyAll();

				if (isQueueEmpty()) {
					onQueueEmpty();
				}
			}
		}
	}

	/**
	 * Each invoke helper does nothing when no listener is set.
	 */
	private void invokeOnConnected() {

		if (mListener != null) {
			mListener.onConnected();
		}
	}

	/**
	 * Called directly on connection failure but posted through mHandler from disconnect.
	 */
	final void invokeOnDisconnected() {

		if (mListener != null) {
			mListener.onDisconnected();
		}
	}

	private void invokeOnTimeout() {

		if (mListener != null) {
			mListener.onTimeout();
		}
	}

	private void invokeOnQueueNonEmpty() {

		if (mListener != null) {
			mListener.onQueueNonEmpty();
		}
	}

	private void invokeOnQueueEmpty() {

		if (mListener != null) {
			mListener.onQueueEmpty();
		}
	}

	private void invokeOnLastWriteCommandPolled() {

		if (mListener != null) {
			mListener.onLastWriteCommandPolled();
		}
	}

	private void invokeOnCommandResponse(Command request, Command response) {

		Log.d(TAG, "onCommandResponse(): response: " + Log.toString(response) + ", request: " + Log.toString(request));
		if (mListener != null) {
			mListener.onCommandResponse(request, response);
		}
	}

	private void invokeOnCommandFailed(Command request, Command response) {

		Log.w(TAG, "onCommandFailed(): request: " + Log.toString(request) + ", response: " + Log.toString(response));

		if (mListener != null) {
			mListener.onCommandFailed(request, response);
		}
	}
}
