/*
 * Runs a command-based session with a connected unit through a CommandConnection. It connects and
 * authenticates with the cached access password, detects data collisions by comparing change
 * counters, and keeps a local storage cache and UI broadcasts in step with the unit's responses.
 * Public calls queue get/set commands through addCommand, which checks connection and collision
 * state before queuing. The connection reports back through the Listener callbacks, and
 * onCommandResponse sends each response type to a handler that updates storage and broadcasts.
 * Flags such as mIsInitializing, mIsCollision and mIsCollisionDetection are shared across these
 * handlers and decide when ready() fires, while a scheduled executor posts timed holiday-mode and
 * program-segment work back to mHandler.
 */
package com.evtevia.elektrobockprotocol.service;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.evtevia.elektrobockprotocol.Config;
import com.evtevia.elektrobockprotocol.commands.AuthRequest;
import com.evtevia.elektrobockprotocol.commands.Authenticate;
import com.evtevia.elektrobockprotocol.commands.ChangeCount;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.Confirm;
import com.evtevia.elektrobockprotocol.commands.Disconnect;
import com.evtevia.elektrobockprotocol.commands.ElementConfigurationBase;
import com.evtevia.elektrobockprotocol.commands.ElementInfo;
import com.evtevia.elektrobockprotocol.commands.FirmwareIncrementalUpdate;
import com.evtevia.elektrobockprotocol.commands.FullUpdate;
import com.evtevia.elektrobockprotocol.commands.GetChangeCount;
import com.evtevia.elektrobockprotocol.commands.GetConstant;
import com.evtevia.elektrobockprotocol.commands.GetElementConfigurationBase;
import com.evtevia.elektrobockprotocol.commands.GetElementInfo;
import com.evtevia.elektrobockprotocol.commands.GetHolidayMode;
import com.evtevia.elektrobockprotocol.commands.GetProgram;
import com.evtevia.elektrobockprotocol.commands.GetTemperatureStatistics;
import com.evtevia.elektrobockprotocol.commands.GetTemperatureStatisticsCount;
import com.evtevia.elektrobockprotocol.commands.ICommandFactory;
import com.evtevia.elektrobockprotocol.commands.InvalidPassword;
import com.evtevia.elektrobockprotocol.commands.NoUpdate;
import com.evtevia.elektrobockprotocol.commands.Program;
import com.evtevia.elektrobockprotocol.commands.SendTime;
import com.evtevia.elektrobockprotocol.commands.SetModes;
import com.evtevia.elektrobockprotocol.commands.SetTime;
import com.evtevia.elektrobockprotocol.commands.TemperatureStatistics;
import com.evtevia.elektrobockprotocol.commands.TemperatureStatisticsCount;
import com.evtevia.elektrobockprotocol.commands.TurnOnTimeIncrementalUpdate;
import com.evtevia.elektrobockprotocol.connection.CommandConnection;
import com.evtevia.elektrobockprotocol.database.IElektrobockStorage;
import com.evtevia.elektrobockprotocol.helper.BroadcastsHelper;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.HolidayMode;
import com.evtevia.elektrobockprotocol.model.PasswordType;
import com.evtevia.elektrobockprotocol.model.PwhProgram;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.elektrobockprotocol.model.constants.Constant;
import com.evtevia.elektrobockprotocol.model.constants.Constants;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.PT41Constant;
import com.evtevia.elektrobockprotocol.model.constants.PocketHomeConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.utils.ICallback;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ArrayUtils;
import com.evtevia.utils.utils.DateUtils;
import com.evtevia.utils.utils.MathUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * TStorage supplies the constants, programs, elements and statistics cache. TBroadcasts is built
 * once by the subclass through createBroadcasts and carries every state notification this class
 * emits.
 */
public abstract class ElektrobockProtocol<TStorage extends IElektrobockStorage, TBroadcasts extends BroadcastsHelper>
        implements
        CommandConnection.Listener {
    private static final String TAG = "com.evtevia.elektrobockprotocol.service.ElektrobockProtocol";
    /**
     * 5040 records at one record per two minutes is 5040 × 2 = 10080 minutes, which is exactly
     * seven days. That matches the seven-day window applied in onTemperatureStatisticsReceived.
     */
    public static final int MAX_TEMPERATURE_STATISTICS_RECORDS_COUNT = 5040;
    /**
     * 2 × 60 × 1000 = 120000 ms, the spacing between stored records.
     * onTemperatureStatisticsCountReceived divides the time since the last local record by this
     * value to estimate how many new records to fetch.
     */
    public static final int TEMPERATURE_STATISTICS_RECORDS_FREQUENCY = 2 * 60 * 1000;
    /**
     * Delay in milliseconds before a no-data command is queued after the queue empties.
     * setNoDataInterval can change it, and a value of 0 or less turns the keep-alive off in
     * onQueueEmpty.
     */
    public static final int DEFAULT_NO_DATA_INTERVAL = 5000;

    /**
     * Filled by DependencyInjector.inject at the start of the constructor. Every factory-built
     * command (authenticate, SetTime, NoData, Disconnect, programs, elements) depends on it.
     */
    @Inject protected ICommandFactory mCommandFactory;

    protected final Context mContext;
    protected final CommandConnection mConnection;
    protected final TStorage mStorage;
    protected final Constants mConstants;
    /**
     * Read once from storage at construction. It bounds the program loops in synchronizeOut and
     * synchronizeIn.
     */
    protected final int mProgramsCount;
    protected final TBroadcasts mBroadcasts;
    /**
     * Five-thread pool used only to wait out delays. Each scheduled task just posts to mHandler,
     * so the real work runs on the handler's thread and not on a pool thread.
     */
    protected ScheduledExecutorService mScheduledTaskExecutor;
    /**
     * A Handler built without a Looper argument binds to the Looper of the constructing thread.
     * The protocol must therefore be created on a thread that has one, typically the main thread.
     */
    protected final Handler mHandler = new Handler();
    protected boolean mSkipTemperatureStatistics;
    /**
     * When true, addCommand lets external (non-internal) commands through during a collision
     * instead of rejecting them with COULD_NOT_ADD_COMMAND.
     */
    private boolean mExternalCommandsAllowedInCollision = false;
    /**
     * Chooses the start-up path in onConnected: authenticate first, or go straight to
     * initializeCommunication. It also decides whether a confirmed access password leads to
     * initializeCommunication.
     */
    private boolean mAuthenticateWhenConnected = true;
    /**
     * Copied from DEFAULT_NO_DATA_INTERVAL and used as the postDelayed delay in onQueueEmpty.
     */
    private int mNoDataInterval = DEFAULT_NO_DATA_INTERVAL;

    /**
     * Set by a FullUpdate or an AuthRequest and reset in onConnected. While it is false,
     * onIncrementalUpdateReceived only queues SetModes(true) and skips the ready logic.
     */
    private boolean mFullUpdateWasReceived;
    /**
     * Makes ready() fire at most once per connection: both the change-count path and the
     * incremental-update path check it before calling ready(). It is reset in onConnected.
     */
    private boolean mIsReady;
    /**
     * True from onConnected until the first incremental update that finds no collision and no
     * pending collision detection.
     */
    private boolean mIsInitializing;
    /**
     * Set when the unit rejects the access password. While it is set, disconnect skips the
     * Disconnect command and an AuthRequest is handled as an incremental update rather than a new
     * login attempt.
     */
    private boolean mIsInvalidPassword;
    /**
     * True while a COLLISION_DETECTION change-count request is outstanding. Any change-count
     * response clears it, which lets initialization finish on the next incremental update.
     */
    private boolean mIsCollisionDetection;
    /**
     * While true, external commands are refused in addCommand and initialization cannot complete.
     * stopCollision clears it.
     */
    private boolean mIsCollision;
    /**
     * True between initializeSynchronization and stopCollision. While set, the element update
     * methods send elements without asking for them back.
     */
    private boolean mIsSynchronizing;
    /**
     * Tracks whether the connection queue holds work. isWorking also requires a live connection.
     */
    private boolean mIsWorking;

    /**
     * True between queuing GetTemperatureStatistics and its response. If any command fails in the
     * meantime, onCommandFailed can still emit the matching finished broadcast.
     */
    private boolean mIsRequestingTemperatureStatistics;

    /**
     * Holds the pending holiday-end task so that rescheduling can cancel the previous one first.
     */
    private ScheduledFuture<?> mHolidayModeEndFuture;
    /**
     * One slot per program, indexed by program id. A slot is null when nothing is scheduled for
     * that program.
     */
    private List<ScheduledFuture<?>> mProgramSegmentEndFutures;

    public ElektrobockProtocol(@Nullable Context context,
                               @NonNull CommandConnection connection,
                               @NonNull TStorage storage) {
        super();
        // Must run before any method that uses mCommandFactory; the constructor itself only stores
        // references.
        DependencyInjector.inject(this);

        mContext = context;
        mConnection = connection;
        mStorage = storage;
        // Both values come from the storage the subclass passed in, so the supported constants and
        // program count follow the concrete device storage.
        mConstants = storage.getSupportedConstants();
        mProgramsCount = storage.getSupportedProgramsCount();

        // Registers this instance for connection callbacks before connect is ever called, so
        // onConnected and the response handlers reach it.
        mConnection.setListener(this);

        // createBroadcasts runs from inside the superclass constructor. A subclass override
        // therefore executes before the subclass's own field initializers and should rely only on
        // its argument.
        mBroadcasts = createBroadcasts(mContext);

        mScheduledTaskExecutor = new ScheduledThreadPoolExecutor(5);

        // The list is padded with null, one entry per supported program. This lets
        // scheduleProgramSegmentEndedBroadcast use get(id) and set(id, …) without growing the
        // list.
        mProgramSegmentEndFutures = new ArrayList<>();
        for (int i = 0; i < mStorage.getSupportedProgramsCount(); i++) {
            mProgramSegmentEndFutures.add(null);
        }

        // populate initial values
        for (Constant constant : mConstants.values()) {
            // Loads each Constant descriptor's value from storage, so sendConstant and
            // toSetCommands start from the cached state.
            constant.value = getCachedConstant(constant);
        }

        mSkipTemperatureStatistics = true;
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    public boolean isInitializing() {
        return mIsInitializing;
    }

    public boolean isInvalidPassword() {
        return mIsInvalidPassword;
    }

    public boolean isCollisionDetection() {
        return mIsCollisionDetection;
    }

    public boolean isCollision() {
        return mIsCollision;
    }

    public boolean isSynchronizing() {
        return mIsSynchronizing;
    }

    public boolean isWorking() {
        // Reads false after the link drops even if the last queue callback was onQueueNonEmpty,
        // because the connection check is combined in.
        return mIsWorking && mConnection.isConnected();
    }

    public void connect(@NonNull String address) {
        Log.d(TAG, "connect()");

        // Connecting again to the device that is already connected is a no-op and sends no
        // connecting broadcast.
        if (mConnection.isConnected()
                && mConnection.getConnectedDevice() != null
                && mConnection.getConnectedDevice().equals(address)) {
            return;
        }

        mBroadcasts.sendConnectingBroadcast();

        // The connecting broadcast is sent before the attempt. A false return from connect adds a
        // CONNECTION_NOT_POSSIBLE error after it.
        if (!mConnection.connect(address)) {
            mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.CONNECTION_NOT_POSSIBLE);
        }
    }

    public void disconnect() {
        Log.d(TAG, "disconnect(): start");

        // Shares the monitor on this with hardDisconnect, so two shutdown sequences cannot
        // interleave their queue clearing and disconnect calls.
        synchronized (this) {
            if (!mConnection.isConnected()) {
                Log.d(TAG, "disconnect(): already disconnected");
                return;
            }

            mBroadcasts.sendDisconnectingBroadcast();

            Log.d(TAG, "disconnect(): clearing read-only commands from queues");
            // Only READ-type commands are asked to be cleared here, so queued writes remain ahead
            // of the closing steps.
            mConnection.clearQueue(Command.Type.READ, false);

            // get change count to update change counter value
            requestChangeCount(GetChangeCount.Reason.UPDATE, true);

            // After a rejected password no Disconnect command is queued; the session is simply
            // dropped.
            if (!mIsInvalidPassword) {
                Disconnect disconnectCommand = mCommandFactory.createDisconnect();
                if (disconnectCommand != null) {
                    Log.d(TAG, "disconnect(): adding disconnect command");
                    addCommand(disconnectCommand, true);
                }
            }

            // Runs after the change-count request and the Disconnect command are queued; the flag
            // reset follows so the next connection starts clean.
            mConnection.disconnect();
            mIsInvalidPassword = false;
        }

        Log.d(TAG, "disconnect(): end");
    }

    /**
     * Unlike disconnect, this drops every queued command, including writes, and queues neither a
     * change-count request nor a Disconnect command.
     */
    public void hardDisconnect() {
        Log.d(TAG, "hardDisconnect(): start");

        synchronized (this) {
            if (!mConnection.isConnected()) {
                Log.d(TAG, "hardDisconnect(): already disconnected");
                return;
            }

            mBroadcasts.sendDisconnectingBroadcast();

            Log.d(TAG, "hardDisconnect(): clearing all commands from queues");
            mConnection.clearQueue(true);

            mConnection.disconnect();
            // When called from onInvalidPasswordReceived on a live connection, this resets the
            // flag that method has just set.
            mIsInvalidPassword = false;
        }

        Log.d(TAG, "hardDisconnect(): end");
    }

    public void initializeSynchronization() {
        Log.d(TAG, "initializeSynchronization()");

        // Does nothing unless collisions are enabled in Config.
        if (Config.COLLISIONS_ENABLED) {
            mIsCollision = true;
            mIsSynchronizing = true;

            // Clears everything except CONTROL commands. From here until stopCollision, addCommand
            // rejects external commands, while the internal ones queued by synchronizeOut and
            // synchronizeIn still pass.
            mConnection.clearQueueExcept(Command.Type.CONTROL, true);
            mBroadcasts.sendSynchronizationStartedBroadcast();
        }
    }

    /**
     * Pushes local state to the unit. It sends every writable constant except passwords, then
     * every program with isSynchronization true so element state is not recomputed, and finally a
     * SYNCHRONIZATION change-count request whose response calls stopCollision.
     */
    public void synchronizeOut() {
        Log.d(TAG, "synchronizeOut()");

        for (Constant constant : mConstants.values()) {
            // password is local, doesn't need to be sent
            ElektrobockConstant id = ElektrobockConstant.fromId(constant.id);
            if (id != null) {
                switch (id) {
                    case PASSWORD:
                        Log.d(TAG, "synchronizeOut(): skipping constant: " + constant);
                        continue;
                }
            }

            PT41Constant pt = PT41Constant.fromId(constant.id);
            if (pt != null) {
                switch (pt) {
                    case PASSWORD:
                    case SERVICE_PASSWORD:
                        Log.d(TAG, "synchronizeOut(): skipping constant: " + constant);
                        continue;
                }
            }

            // Constants without the write flag are logged and left out. sendConstant would refuse
            // them anyway.
            if (constant.write) {
                sendConstant(constant.id, true);
            } else {
                Log.d(TAG, "synchronizeOut(): skipping constant: " + constant);
            }
        }

        for (int i = 0; i < mProgramsCount; i++) {
            sendProgram(i, true, true);
        }

        // Queued after all constant and program writes, so the counter read and stopCollision come
        // once those writes have been queued ahead of it.
        requestChangeCount(GetChangeCount.Reason.SYNCHRONIZATION, true);
    }

    /**
     * Pulls the unit's state into the cache: every readable constant and every program, then the
     * same SYNCHRONIZATION change-count request that ends the collision.
     */
    public void synchronizeIn() {
        Log.d(TAG, "synchronizeIn()");

        for (Constant constant : mConstants.values()) {
            if (constant.read) {
                requestConstant(constant, true);
            } else {
                Log.d(TAG, "synchronizeIn(): skipping constant: " + constant);
            }
        }

        for (int i = 0; i < mProgramsCount; i++) {
            requestProgram(i, true);
        }

        requestChangeCount(GetChangeCount.Reason.SYNCHRONIZATION, true);
    }

    public void setTime(@Nullable Calendar now) {
        // TODO: check if time was not sent
        Log.d(TAG, "setTime()");
        // Queued as an external command, so it is dropped while disconnected and refused during a
        // collision unless external commands are allowed.
        addCommand(mCommandFactory.createSetTime(now), false);
    }

    public void getConstant(@NonNull String constantId) {
        Log.d(TAG, "getConstant(): id: " + constantId);
        // External request: the response arrives later through onConstantReceived, which stores
        // the value and broadcasts it.
        requestConstant(constantId, false);
    }

    public void setConstant(@NonNull String constantId) {
        Log.d(TAG, "setConstant() id: " + constantId);

        Constant constant = mConstants.get(constantId);
        if (constant == null) {
            Log.e(TAG, "setConstant(): failed to get constant: " + constantId);
            return;
        }

        // Refreshes the descriptor from storage before beforeConstantSent runs. For holiday mode,
        // the rescheduling in that hook then reads the value the caller has just saved.
        constant.value = getCachedConstant(constantId);

        beforeConstantSent(constant);
        // sendConstant(String) reads the cached value again and hands it to the descriptor's set
        // commands.
        sendConstant(constantId, false);
    }

    public void getElement(@NonNull Element.Type type, int id) {
        Log.d(TAG, "getElement(): type: " + type + ", id: " + id);
        requestElement(type, id, false);
    }

    public void getElementInfo(@NonNull Element.Type type, int id) {
        Log.d(TAG, "getElementInfo(): type: " + type + ", id: " + id);
        requestElementInfo(type, id, false);
    }

    public void getElementConfiguration(@NonNull Element.Type type, int id) {
        Log.d(TAG, "getElementConfiguration(): type: " + type + ", id: " + id);
        requestElementConfiguration(type, id, false);
    }

    public void setElement(@NonNull Element.Type type, int id) {
        // The logged id is shifted by one; the unshifted id is what sendElement, requestElement
        // and the broadcast receive.
        Log.d(TAG, "setElement(): type: " + type + ", id: " + (id + 1));
        sendElement(type, id, false);

        // element settings may not have been changed at all, in such case
        // sending the element will not change its settings, so we explicitly request it
        // and broadcast
        requestElement(type, id, false);
        mBroadcasts.sendElementBroadcast(type, id);
    }

    public void getProgram(int id) {
        Log.d(TAG, "getProgram(): id : " + id);
        requestProgram(id, false);
    }

    public void setProgram(int id) {
        Log.d(TAG, "setProgram(): id: " + id);

        // isSynchronization false makes sendProgram also push the program's current value into the
        // elements assigned to it.
        sendProgram(id, false, false);

        // explicitly update and broadcast program, because it may have no
        // changes being sent
        scheduleProgramSegmentEndedBroadcast(id);
        mBroadcasts.sendProgramBroadcast(id);
    }

    public void getTemperatureStatistics() {
        Log.d(TAG, "getTemperatureStatistics()");
        // Only the count request is queued here; the actual record fetch is decided in
        // onTemperatureStatisticsCountReceived.
        requestTemperatureStatistics(false);
    }

    /**
     * Re-arms both kinds of timed broadcasts from the current cache: the holiday-mode end and the
     * next change of every program.
     */
    public void scheduleUpdates() {
        Log.d(TAG, "scheduleUpdates()");
        scheduleHolidayModeEndedBroadcast();
        scheduleProgramSegmentEndedBroadcasts();
    }

    public void scheduleHolidayModeEndedBroadcast() {
        Log.d(TAG, "scheduleHolidayModeEndedBroadcast()");

        // cancel(false) does not interrupt a task already running; it only stops one that has not
        // started.
        if (mHolidayModeEndFuture != null) {
            mHolidayModeEndFuture.cancel(false);
            mHolidayModeEndFuture = null;
        }

        // A missing or disabled holiday mode leaves no task scheduled, because the previous one
        // was already cancelled above.
        HolidayMode holidayMode = (HolidayMode) getCachedConstant(ElektrobockConstant.HOLIDAY_MODE);
        if (holidayMode == null) {
            return;
        }

        if (!holidayMode.enabled) {
            return;
        }

        Calendar endDate = holidayMode.endDate;
        Calendar now = Calendar.getInstance();
        // Example: an end date 90 minutes ahead gives 90 × 60 × 1000 = 5,400,000 ms of delay. A
        // zero or negative difference means the period is already over.
        long dateDiff = endDate.getTimeInMillis() - now.getTimeInMillis();
        if (dateDiff > 0) {
            Log.d(TAG, "scheduleHolidayModeEndedBroadcast(): diff: " + dateDiff + " ms");
            // The pool thread only posts to mHandler, so onHolidayModeEnded and its storage and
            // broadcast work run on the handler's thread.
            mHolidayModeEndFuture = mScheduledTaskExecutor.schedule(
                    () -> mHandler.post(this::onHolidayModeEnded),
                    dateDiff,
                    TimeUnit.MILLISECONDS);
        } else {
            // Runs synchronously on the calling thread when the end date has already passed.
            onHolidayModeEnded();
        }
    }

    public void scheduleProgramSegmentEndedBroadcasts() {
        Log.d(TAG, "scheduleProgramSegmentEndedBroadcasts()");

        // Loops over every supported program id, matching the padding of mProgramSegmentEndFutures
        // in the constructor.
        for (int i = 0; i < mStorage.getSupportedProgramsCount(); i++) {
            scheduleProgramSegmentEndedBroadcast(i);
        }
    }

    @Override
    public void onConnected() {
        boolean isReconnecting = mConnection.isReconnecting();
        Log.d(TAG, "onConnected(): isReconnecting: " + isReconnecting);

        // A reconnect on a connection that is not active keeps the current session flags and skips
        // start-up.
        if (isReconnecting && !mConnection.isActive()) {
            return;
        }

        // Resets the per-connection state so ready() and collision detection run afresh for this
        // link.
        mFullUpdateWasReceived = false;
        mIsReady = false;
        mIsInitializing = true;
        mIsCollisionDetection = false;
        mIsCollision = false;

        // connection is in active state
        if (mConnection.isActive()) {
            if (mAuthenticateWhenConnected) {
                authenticate(null, null);
            } else {
                initializeCommunication();
            }
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected()");
    }

    @Override
    public void onTimeout() {
        Log.d(TAG, "onTimeout()");

        // A timeout during a collision marks local data DIRTY. initializeCommunication on the next
        // connection then starts a collision again.
        if (mIsCollision && !getCachedBooleanConstant("DIRTY")) {
            setCachedConstant("DIRTY", true);
        }
    }

    @Override
    public void onQueueNonEmpty() {
        Log.d(TAG, "onQueueNonEmpty()");
        // Sets the working flag and broadcasts isWorking(), so a dropped link is reported as not
        // working.
        mIsWorking = true;
        mBroadcasts.sendWorkingStateBroadcast(isWorking());
    }

    @Override
    public void onQueueEmpty() {
        Log.d(TAG, "onQueueEmpty()");

        // Schedules a keep-alive only when the interval is positive and the connection is active.
        if (mNoDataInterval > 0 && mConnection.isActive()) {
            mHandler.postDelayed(() -> {
                // These conditions are checked again when the delay expires, because commands may
                // have been queued or the link closed in the meantime. A NoData command is queued
                // only into an idle, open, non-closing connection.
                if (mConnection.isConnected()
                        && !mConnection.isDisconnecting()
                        && mConnection.isQueueEmpty()) {
                    // Goes straight to the connection, bypassing addCommand's collision check.
                    mConnection.addCommand(mCommandFactory.createNoData());
                }
            }, mNoDataInterval);
        }

        mIsWorking = false;
        mBroadcasts.sendWorkingStateBroadcast(isWorking());
    }

    @Override
    public void onLastWriteCommandPolled() {
        Log.d(TAG, "onLastWriteCommandPolled()");
        // Internal UPDATE request: the unit's counter, read after the last queued write has been
        // taken, becomes the local CHANGE_COUNT that COLLISION_DETECTION compares against.
        requestChangeCount(GetChangeCount.Reason.UPDATE, true);
    }

    @Override
    public void onCommandResponse(@NonNull Command request,
                                  @NonNull Command response) {
        Log.d(TAG, "onCommandResponse(): response: " + Log.toString(response)
                + ", request: " + Log.toString(request));
        // Responses are matched by type in this order, and several branches cast the request. Each
        // response type therefore has to pair with its own request type, for example ChangeCount
        // with GetChangeCount and InvalidPassword with Authenticate. Unmatched responses are
        // ignored.
        if (response instanceof AuthRequest) {
            onAuthRequestReceived(request, (AuthRequest) response);
        } else if (response instanceof FullUpdate) {
            onFullUpdateReceived(request, (FullUpdate) response);
        } else if (response instanceof Confirm
                && request instanceof Authenticate) {
            onAuthRequestConfirmed((Authenticate) request, (Confirm) response);
        } else if (response instanceof com.evtevia.elektrobockprotocol.commands.Error) {
            onErrorReceived(request, (com.evtevia.elektrobockprotocol.commands.Error) response);
        } else if (response instanceof InvalidPassword) {
            onInvalidPasswordReceived((Authenticate) request, (InvalidPassword) response);
        } else if (response instanceof NoUpdate) {
            onNoUpdateReceived((NoUpdate) response);
        } else if (response instanceof TurnOnTimeIncrementalUpdate
                || response instanceof FirmwareIncrementalUpdate) {
            // incremental update was received
            onIncrementalUpdateReceived(request, response);
        } else if (response instanceof ChangeCount) {
            onChangeCountReceived((GetChangeCount) request, (ChangeCount) response);
        } else if (response instanceof SendTime) {
            // The unit's SendTime request is answered with the current local time through the
            // external setTime path.
            setTime(Calendar.getInstance());
        } else if (response instanceof com.evtevia.elektrobockprotocol.commands.Constant) {
            onConstantReceived((GetConstant) request,
                    (com.evtevia.elektrobockprotocol.commands.Constant) response);
        } else if (response instanceof com.evtevia.elektrobockprotocol.commands.HolidayMode) {
            onHolidayModeReceived((GetHolidayMode) request,
                    (com.evtevia.elektrobockprotocol.commands.HolidayMode) response);
        } else if (response instanceof ElementConfigurationBase) {
            onElementConfigurationReceived((GetElementConfigurationBase) request,
                    (ElementConfigurationBase) response);
        } else if (response instanceof ElementInfo) {
            onElementInfoReceived(request, (ElementInfo) response);
        } else if (response instanceof Program) {
            onProgramReceived((GetProgram) request, (Program) response);
        } else if (response instanceof TemperatureStatisticsCount) {
            onTemperatureStatisticsCountReceived((GetTemperatureStatisticsCount) request,
                    (TemperatureStatisticsCount) response);
        } else if (response instanceof TemperatureStatistics) {
            onTemperatureStatisticsReceived((GetTemperatureStatistics) request,
                    (TemperatureStatistics) response);
        }
    }

    @Override
    public void onCommandFailed(@NonNull Command request,
                                @NonNull Command response) {
        Log.e(TAG, "onCommandFailed(): request: " + Log.toString(request)
                + ", response: " + Log.toString(response));

        // A failed Authenticate leads to the graceful disconnect, which still queues the
        // change-count request and, if the password was not rejected, a Disconnect command.
        if (request instanceof Authenticate) {
            disconnect();
        } else if (request instanceof GetElementConfigurationBase) {
            onGetElementConfigurationFailed((GetElementConfigurationBase) request);
        } else if (request instanceof GetElementInfo) {
            onGetElementInfoFailed((GetElementInfo) request);
        }

        // Any failure while statistics are pending closes that operation with a finished
        // broadcast, even if the failed command was unrelated.
        if (mIsRequestingTemperatureStatistics) {
            mIsRequestingTemperatureStatistics = false;
            mBroadcasts.sendGetTemperatureStatisticsFinishedBroadcast();
        }

        // Every failure, whatever the request type, ends with both an error broadcast and a
        // command-failed broadcast.
        mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.COULD_NOT_SEND_COMMAND, request);
        mBroadcasts.sendCommandFailedBroadcast(request, response);
    }
    
    // region PROTOCOL

    protected void setExternalCommandsAllowedInCollision(boolean isEnabled) {
        // These protected setters let subclasses adjust session behaviour. They take effect from
        // the next point each flag is read, for example at the next onConnected or onQueueEmpty.
        mExternalCommandsAllowedInCollision = isEnabled;
    }

    protected void setAuthenticateWhenConnected(boolean isEnabled) {
        mAuthenticateWhenConnected = isEnabled;
    }

    protected void setNoDataInterval(int interval) {
        mNoDataInterval = interval;
    }

    protected void authenticate(@Nullable Command request,
                                @Nullable Command response) {
        Log.d(TAG, "authenticate()");
        // Always sends the ACCESS password type with the cached PASSWORD value. The command goes
        // straight to the connection, so it is not affected by addCommand's collision or
        // connection checks.
        String password = getCachedStringConstant(ElektrobockConstant.PASSWORD);
        mConnection.addCommand(mCommandFactory.createAuthenticate(PasswordType.ACCESS, password));
    }

    protected void initializeCommunication() {
        // NEW and DIRTY are persisted flags. stopCollision clears both, and offline writes or
        // timeouts during a collision set DIRTY.
        boolean isNew = getCachedBooleanConstant("NEW");
        boolean isDirty = getCachedBooleanConstant("DIRTY");
        Log.d(TAG, "initializeCommunication(): isNew: " + isNew
                + ", isDirty: " + isDirty);

        // Queued as internal, so the clock is set even if a collision is already in progress.
        SetTime command = mCommandFactory.createSetTime(Calendar.getInstance());
        if (command != null) {
            addCommand(command, true);
        }

        // skip verification if already in collision state
        if (!mIsCollision) {
            if (isNew) {
                Log.d(TAG, "initializeCommunication(): new application instance");

                if (Config.COLLISIONS_ENABLED) {
                    startCollision();
                }
            } else if (isDirty) {
                Log.d(TAG, "initializeCommunication(): local data dirty");

                if (Config.COLLISIONS_ENABLED) {
                    startCollision();
                }
            } else {
                Log.d(TAG, "initializeCommunication(): collision detection");

                // Guards against a second detection request when this method runs twice for one
                // connection, for example from a FullUpdate and then from a confirmed password.
                if (!mIsCollisionDetection) {
                    mIsCollisionDetection = true;
                    // Sent as external, which passes addCommand here because the connection is up
                    // and no collision is active. The COLLISION_DETECTION reason routes its
                    // response to the comparison branch of onChangeCountReceived.
                    requestChangeCount(GetChangeCount.Reason.COLLISION_DETECTION, false);
                }
            }
        }
    }

    protected void startCollision() {
        Log.d(TAG, "startCollision()");
        // Only sets the flag and notifies listeners; it clears no queue. Initialization stays
        // pending, because onIncrementalUpdateReceived finishes it only when no collision is set.
        mIsCollision = true;
        mBroadcasts.sendCollisionBroadcast();
    }

    protected void stopCollision() {
        Log.d(TAG, "stopCollision()");
        // After these flags are cleared, the next incremental update completes initialization and
        // calls ready() if it has not run yet.
        mIsCollision = false;
        mIsSynchronizing = false;

        // clear out collision flags
        setCachedConstant("NEW", false);
        setCachedConstant("DIRTY", false);

        mBroadcasts.sendSynchronizationFinishedBroadcast();
    }

    protected void ready() {
        Log.d(TAG, "ready()");
        mBroadcasts.sendReadyBroadcast();
    }

    // endregion

    // region GET/SET

    protected void requestChangeCount(GetChangeCount.Reason reason, boolean internal) {
        // The reason travels inside the request, and onChangeCountReceived switches on it to
        // compare, store, or store and end the collision.
        Log.d(TAG, "requestChangeCount(): reason: " + reason);
        addCommand(new GetChangeCount(reason), internal);
    }

    @SuppressWarnings("rawtypes")
    protected void requestConstant(@NonNull String id, boolean internal) {
        // The String, ElektrobockConstant, PocketHomeConstant and ThermostatPT32Constant overloads
        // only look up the descriptor. An unknown id is logged and nothing is queued.
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "requestConstant(): failed to get constant: " + id);
            return;
        }

        requestConstant(constant, internal);
    }

    protected void requestConstant(@NonNull ElektrobockConstant id, boolean internal) {
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "requestConstant(): failed to get constant: " + id);
            return;
        }

        requestConstant(constant, internal);
    }

    protected void requestConstant(@NonNull PocketHomeConstant id, boolean internal) {
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "requestConstant(): failed to get constant: " + id);
            return;
        }

        requestConstant(constant, internal);
    }

    protected void requestConstant(@NonNull ThermostatPT32Constant id, boolean internal) {
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "requestConstant(): failed to get constant: " + id);
            return;
        }

        requestConstant(constant, internal);
    }

    protected void requestConstant(@NonNull Constant constant, boolean internal) {
        Log.d(TAG, "requestConstant(): constant: " + constant.id);

        // Virtual or unreadable constants are never requested; the call returns after a warning.
        if (constant.virtual || !constant.read) {
            Log.w(TAG, "requestConstant(): requesting constant " + constant.id
                    + " not implemented");
            return;
        }

        // A single constant may map to several get commands; all of them are queued with the same
        // internal flag.
        Command[] commands = constant.toGetCommands();
        if (commands == null) {
            Log.e(TAG, "requestConstant(): failed to create get constant commands: constant: "
                    + constant.id);
            return;
        }

        for (Command command : commands) {
            addCommand(command, internal);
        }
    }

    protected void sendConstant(@NonNull String id, boolean internal) {
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "sendConstant(): failed to get constant: " + id);
            return;
        }

        // The value to send comes from storage, not from the descriptor, so the caller must have
        // saved it first.
        Object value = getCachedConstant(id);
        sendConstant(constant, value, internal);
    }

    protected void sendConstant(@NonNull ElektrobockConstant id, boolean internal) {
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "sendConstant(): failed to get constant: " + id);
            return;
        }

        Object value = getCachedConstant(id.id());
        sendConstant(constant, value, internal);
    }

    protected void sendConstant(@NonNull PocketHomeConstant id, boolean internal) {
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "sendConstant(): failed to get constant: " + id);
            return;
        }

        Object value = getCachedConstant(id.id());
        sendConstant(constant, value, internal);
    }

    protected void sendConstant(@NonNull ThermostatPT32Constant id, boolean internal) {
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "sendConstant(): failed to get constant: " + id);
            return;
        }

        Object value = getCachedConstant(id.id());
        sendConstant(constant, value, internal);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void sendConstant(@NonNull Constant constant,
                                @Nullable Object value,
                                boolean internal) {
        Log.d(TAG, "sendConstant(): constant: " + constant + ", value: " + value);

        // The value is assigned to the descriptor before the write check, so even a skipped
        // constant carries the value passed in.
        constant.value = value;

        if (constant.virtual || !constant.write) {
            Log.w(TAG, "sendConstant(): sending constant not implemented: " + constant.id);
            return;
        }

        // The set commands are built from the same descriptor whose value was just assigned. A
        // null array means nothing is queued.
        Command[] commands = constant.toSetCommands();
        if (commands == null) {
            Log.e(TAG, "sendConstant(): failed to create set constant commands");
            return;
        }

        for (Command command : commands) {
            addCommand(command, internal);
        }
    }

    protected void beforeConstantSent(@NonNull Constant constant) {
        Log.d(TAG, "beforeConstantSent(): constant: " + constant);

        // Hook run before a user-initiated constant send. For holiday mode it re-arms the end
        // timer from the cached value.
        if (ElektrobockConstant.fromId(constant.id) == ElektrobockConstant.HOLIDAY_MODE) {
            scheduleHolidayModeEndedBroadcast();
        }
    }

    protected void afterConstantReceived(@NonNull Constant constant,
                                         @NonNull Object value) {
        Log.d(TAG, "afterConstantReceived(): constant: " + constant + ", value: " + value);

        // Hook run after a received value has been stored. Holiday mode re-arms its end timer so a
        // changed end date on the unit takes effect.
        ElektrobockConstant id = ElektrobockConstant.fromId(constant.id);
        if (id != null) {
            switch (id) {
                case HOLIDAY_MODE:
                    scheduleHolidayModeEndedBroadcast();
                    break;
            }
        }
    }

    protected void requestElement(@NonNull Element.Type type,
                                  int id,
                                  boolean internal) {
        Log.d(TAG, "requestElement(): type: " + type + ", id: " + id);
        throw new UnsupportedOperationException("not implemented");
    }

    protected void requestElementConfiguration(@NonNull Element.Type type,
                                               int id,
                                               boolean internal) {
        Log.d(TAG, "requestElementConfiguration(): type: " + type + ", id: " + id);
        throw new UnsupportedOperationException("not implemented");
    }

    protected void requestElementInfo(@NonNull Element.Type type,
                                      int id,
                                      boolean internal) {
        Log.d(TAG, "requestElementInfo(): type: " + type + ", id: " + id);
        throw new UnsupportedOperationException("not implemented");
    }

    protected void sendElement(@NonNull Element.Type type,
                               int id,
                               boolean internal) {
        Log.d(TAG, "sendElement(): type: " + type + ", id: " + id + ", internal: " + internal);

        // A missing element is logged twice, here and in getCachedElement, and nothing is queued.
        Element element = getCachedElement(type, id);
        if (element == null) {
            Log.e(TAG, "sendElement(): failed to get element: type: " + type + ", id: " + id);
            return;
        }

        addCommand(mCommandFactory.createSetElement(element), internal);
    }

    protected void requestProgram(int id, boolean internal) {
        Log.d(TAG, "requestProgram(): id: " + id);
        // The response comes back through onProgramReceived, which merges the days and persists
        // the program.
        addCommand(mCommandFactory.createGetProgram(id), internal);
    }

    protected void sendProgram(int id, boolean isSynchronization, boolean isInternal) {
        Log.d(TAG, "sendProgram(): id: " + id
                + ", isSynchronization: " + isSynchronization
                + ", isInternal: " + isInternal);

        com.evtevia.elektrobockprotocol.model.Program program = getCachedProgram(id);
        if (program == null) {
            Log.e(TAG, "sendProgram(): failed to get program: " + id);
            return;
        }

        // Each branch queues the typed set-program command only when days are loaded. When not
        // synchronizing, it still refreshes the program's elements even if nothing was queued.
        switch (program.type) {
            case TEMPERATURE:
                TemperatureProgram tProgram = (TemperatureProgram) program;
                // do nothing if program was not loaded yet, but update elements with current value
                // just don't send anything to CU
                if (tProgram.days == null) {
                    Log.e(TAG, "sendProgram(): program has no days");
                } else {
                    // send program if it is not empty
                    addCommand(mCommandFactory.createSetProgram(tProgram), isInternal);
                }
                if (!isSynchronization) {
                    // TODO: maybe we can do it without sending and option to send just element
                    // update?
                    // update elements only if it is not a synchronization
                    updateProgramElements(tProgram);
                }
                break;

            case SWITCHED_OUTPUT:
                SwitchedOutputProgram soProgram = (SwitchedOutputProgram) program;
                if (soProgram.days == null) {
                    Log.e(TAG, "sendProgram(): program has no days");
                } else {
                    addCommand(mCommandFactory.createSetProgram(soProgram), isInternal);
                }
                if (!isSynchronization) {
                    updateProgramElements(soProgram);
                }
                break;

            case PWH:
                PwhProgram pwhProgram = (PwhProgram) program;
                if (pwhProgram.days == null) {
                    Log.e(TAG, "sendProgram(): program has no days");
                } else {
                    addCommand(mCommandFactory.createSetProgram(pwhProgram), isInternal);
                }
                if (!isSynchronization) {
                    updateProgramElements(pwhProgram);
                }
                break;

            default:
                Log.e(TAG, "sendProgram(): unsupported program type: " + program.type);
                break;
        }
    }

    protected void requestTemperatureStatistics(boolean internal) {
        Log.d(TAG, "requestTemperatureStatistics()");
        // Step one of two: the count response decides how many records to fetch, and
        // onTemperatureStatisticsCountReceived queues the second command.
        addCommand(new GetTemperatureStatisticsCount(), internal);
    }

    protected void scheduleProgramSegmentEndedBroadcast(int id) {
        // The id indexes the padded list, so it must lie between 0 and the supported program count
        // minus one, or get throws IndexOutOfBoundsException. The old task is cancelled before a
        // new one is computed.
        ScheduledFuture future = mProgramSegmentEndFutures.get(id);
        if (future != null) {
            future.cancel(false);
            mProgramSegmentEndFutures.set(id, null);
        }

        com.evtevia.elektrobockprotocol.model.Program program = getCachedProgram(id);
        if (program == null) {
            Log.e(TAG, "scheduleProgramSegmentEndedBroadcast(): failed to get program: " + id);
            return;
        }

        Calendar now = Calendar.getInstance();
        // The next change is computed from the current time. A null result leaves the slot empty,
        // and no further segment broadcasts are chained for this program.
        Pair<Calendar, Object> change = program.getNextChange(now);

        if (change == null) {
            Log.e(TAG, "scheduleProgramSegmentEndedBroadcast(): failed to get next program change"
                    + ", program: " + id);
            return;
        }

        // Example: a next change at 18:00 seen at 17:30 gives 30 × 60 × 1000 = 1,800,000 ms. A
        // zero or negative difference schedules nothing.
        long diff = change.first.getTimeInMillis() - now.getTimeInMillis();

        if (diff > 0) {
            Log.d(TAG, "scheduleProgramSegmentEndedBroadcast(): program: " + program.id
                    + ", diff: " + diff + " ms");
            int programId = program.id;

            ScheduledFuture<?> schedule =
                    mScheduledTaskExecutor.schedule(
                            () -> mHandler.post(() -> {
                                // The task applies the change using the program object captured
                                // when it was scheduled, then schedules itself again for the
                                // following change. This chains one task per segment boundary.
                                onProgramSegmentEnded(program, change);
                                scheduleProgramSegmentEndedBroadcast(programId);
                            }),
                            diff,
                            TimeUnit.MILLISECONDS);
            // The new task replaces the slot that was cleared above, so at most one pending task
            // is kept per program.
            mProgramSegmentEndFutures.set(program.id, schedule);
        }
    }

    // endregion

    // region TRANSACTIONS

    protected void onFullUpdateReceived(@NonNull Command request,
                                        @NonNull FullUpdate response) {
        Log.d(TAG, "onFullUpdateReceived()");

        // Marks that a full update arrived, which unlocks the ready logic in
        // onIncrementalUpdateReceived.
        mFullUpdateWasReceived = true;

        // An active connection logs in first. A passive one starts initialization directly, which
        // is where passive links begin after onConnected.
        if (mConnection.isActive()) {
            authenticate(request, response);
        } else {
            initializeCommunication();
        }
    }

    protected void onAuthRequestReceived(@NonNull Command request,
                                         @NonNull AuthRequest response) {
        Log.d(TAG, "onAuthRequestReceived()");

        // An AuthRequest also counts as a full update.
        mFullUpdateWasReceived = true;
        // After a rejected password the AuthRequest is handled as an incremental update, so the
        // same cached password is not sent again.
        if (mIsInvalidPassword) {
            // received AuthRequest, but it's incremental update
            onIncrementalUpdateReceived(request, response);
        } else {
            authenticate(request, response);
        }
    }

    protected void onAuthRequestConfirmed(@NonNull Authenticate request,
                                          @NonNull Confirm response) {
        Log.d(TAG, "onAuthRequestConfirmed()");

        switch (request.getPasswordType()) {
            // A confirmed access password clears the invalid flag. Initialization follows only on
            // the authenticate-on-connect path, because otherwise onConnected has already started
            // it.
            case ACCESS:
                Log.d(TAG, "onAuthRequestConfirmed(): correct access password");
                mIsInvalidPassword = false;
                if (mAuthenticateWhenConnected) {
                    initializeCommunication();
                }
                break;

            case SERVICE:
                Log.d(TAG, "onAuthRequestConfirmed(): correct service password");
                // Service mode is recorded in storage, which broadcasts the constant, and a
                // dedicated service-mode broadcast follows.
                setCachedConstant("SERVICE_MODE_ENABLED", true);
                mBroadcasts.sendServiceModeBroadcast(true);
                break;
        }
    }

    protected void onErrorReceived(@NonNull Command request,
                                   @NonNull com.evtevia.elektrobockprotocol.commands.Error response) {
        // Errors are only logged here; subclasses can override this to react.
        Log.e(TAG, "onErrorReceived(): request: " + Log.toString(request)
                + " , response: " + Log.toString(response));
    }

    protected void onInvalidPasswordReceived(@NonNull Authenticate request,
                                             @NonNull InvalidPassword response) {
        Log.d(TAG, "onInvalidPasswordReceived()");

        switch (request.getPasswordType()) {
            // The invalid flag is set, listeners are told, and the link is dropped with all queued
            // commands discarded.
            case ACCESS:
                Log.w(TAG, "onInvalidPasswordReceived(): invalid access password");
                mIsInvalidPassword = true;
                mBroadcasts.sendInvalidPasswordBroadcast();
                hardDisconnect();
                break;
            case SERVICE:
                Log.w(TAG, "onInvalidPasswordReceived(): invalid service password");
                // A rejected service password only turns service mode off; the session continues.
                setCachedConstant("SERVICE_MODE_ENABLED", false);
                mBroadcasts.sendServiceModeBroadcast(false);
                break;
        }
    }

    protected void onNoUpdateReceived(@NonNull NoUpdate response) {
        Log.d(TAG, "onNoUpdateReceived()");
    }

    protected void onIncrementalUpdateReceived(@Nullable Command request,
                                               @NonNull Command response) {
        Log.d(TAG, "onIncrementalUpdateReceived()");

        // nothing to do when disconnected or disconnecting with nothing left to send
        if (!mConnection.isConnected()
                || (mConnection.isDisconnecting()
                    && mConnection.isQueueEmpty() && request == null)) {
            Log.d(TAG, "onIncrementalUpdateReceived(): no commands to send");
            return;
        }

        // Until a full update or AuthRequest has arrived on this connection, the only reply is
        // SetModes(true), sent directly to the connection.
        if (!mFullUpdateWasReceived) {
            Log.w(TAG, "onIncrementalUpdateReceived(): full update was"
                    + " not received after connection");
            mConnection.addCommand(new SetModes(true));
            return;
        }

        // Initialization finishes on the first incremental update with no collision and no
        // outstanding detection. ready() fires here only if the change-count comparison has not
        // already fired it.
        if (mIsInitializing) {
            if (!mIsCollision && !mIsCollisionDetection) {
                mIsInitializing = false;
                if (!mIsReady) {
                    mIsReady = true;
                    ready();
                }
            }
        }

        // Queued only when idle, so an incremental update never stacks a NoData on top of real
        // commands.
        if (mConnection.isQueueEmpty()) {
            // issue command to CU, to get read response
            mConnection.addCommand(mCommandFactory.createNoData());
        }
    }

    // endregion

    // region READ

    protected void onChangeCountReceived(@NonNull GetChangeCount request,
                                         @NonNull ChangeCount response) {
        Log.d(TAG, "onChangeCountReceived()");

        // The reason was set when the request was built in requestChangeCount.
        GetChangeCount.Reason reason = request.getReason();

        Log.d(TAG, "onChangeCountReceived(): reason: " + reason.toString());

        switch (reason) {
            case COLLISION_DETECTION:
                long remoteChangeCount = response.getValue();
                long localChangeCount = getCachedLongConstant("CHANGE_COUNT");

                Log.d(TAG, "onChangeCountReceived(): localChangeCount: " + localChangeCount
                        + ", remoteChangeCount: " + remoteChangeCount);

                // Example: local 42 and remote 45 start a collision; local 42 and remote 42 mark
                // the session ready if it is not already. Config.SIMULATE_COLLISION forces the
                // collision branch whatever the counts.
                if (Config.SIMULATE_COLLISION || remoteChangeCount != localChangeCount) {
                    // remote count differs from local, data collision
                    Log.w(TAG, "onChangeCountReceived(): collision detected");
                    startCollision();
                } else if (!mIsReady) {
                    // remote count same as local, we're good to go
                    mIsReady = true;
                    ready();
                }
                break;

            case UPDATE:
                long value = response.getValue();
                Log.d(TAG, "onChangeCountReceived(): updating change counter to: " + value);
                // Stored through setCachedConstant, which also sends a constant broadcast on
                // success.
                setCachedConstant("CHANGE_COUNT", value);
                break;

            case SYNCHRONIZATION:
                Log.d(TAG, "onChangeCountReceived(): updating change counter to: "
                        + response.getValue());
                setCachedConstant("CHANGE_COUNT", response.getValue());

                // change count was read after synchronization, collision is over
                stopCollision();
                break;
        }

        // Cleared for every reason, so any change-count response ends the detection phase.
        mIsCollisionDetection = false;
    }

    @SuppressWarnings("unchecked")
    protected void onConstantReceived(@NonNull GetConstant request,
                                      @NonNull com.evtevia.elektrobockprotocol.commands.Constant response) {
        // The descriptor is chosen by the id carried in the response, not by the request.
        String id = response.getId();
        Log.d(TAG, "onConstantReceived(): id: " + id);
        Constant constant = mConstants.get(id);
        if (constant == null) {
            Log.e(TAG, "onConstantReceived(): failed to get constant: " + id);
            return;
        }

        updateConstantFromCommand(constant, response);
    }

    @SuppressWarnings("unchecked")
    protected void onHolidayModeReceived(@NonNull GetHolidayMode request,
                                         @NonNull com.evtevia.elektrobockprotocol.commands.HolidayMode response) {
        Log.d(TAG, "onHolidayModeReceived()");
        // Holiday-mode responses always update the HOLIDAY_MODE descriptor. Through
        // afterConstantReceived that also re-arms the holiday end timer.
        Constant constant = mConstants.get(ElektrobockConstant.HOLIDAY_MODE);
        updateConstantFromCommand(constant, response);
    }

    protected void onElementConfigurationReceived(@NonNull GetElementConfigurationBase request,
                                                  @NonNull ElementConfigurationBase response) {
        Log.d(TAG, "onElementConfigurationReceived()");
        // Only broadcasts the element's type and id; this method writes nothing to storage.
        Element.Type type = response.getType();
        int id = response.getId();
        mBroadcasts.sendElementConfigurationBroadcast(type, id);
    }

    /**
     * Empty hook for subclasses; onCommandFailed has already sent the generic failure broadcasts
     * by the time this runs.
     */
    protected void onGetElementConfigurationFailed(@NonNull GetElementConfigurationBase request) {
        Log.d(TAG, "onGetElementConfigurationFailed()");
    }

    protected void onElementInfoReceived(@NonNull Command request,
                                         @NonNull ElementInfo response) {
        Log.d(TAG, "onElementInfoReceived()");
        Element.Type type = response.getType();
        int id = response.getId();
        mBroadcasts.sendElementInfoBroadcast(type, id);
    }

    protected void onGetElementInfoFailed(@NonNull GetElementInfo request) {
        Log.d(TAG, "onGetElementInfoFailed()");
    }

    protected void onProgramReceived(@NonNull GetProgram request,
                                     @NonNull Program response) {
        Log.d(TAG, "onProgramReceived()");

        // TODO: see if this crashes the service, when we're trying to load not existing program
        com.evtevia.elektrobockprotocol.model.Program local = getCachedProgram(response.getId());
        switch (local.type) {
            case TEMPERATURE:
                TemperatureProgram lTemperatureProgram = (TemperatureProgram) local;
                TemperatureProgram rTemperatureProgram = response.getTemperatureProgram();
                lTemperatureProgram.days = rTemperatureProgram.days;
                break;

            case SWITCHED_OUTPUT:
                SwitchedOutputProgram lSwitchedOutputProgram = (SwitchedOutputProgram) local;
                SwitchedOutputProgram rSwitchedOutputProgram = response.getSwitchedOutputProgram();
                lSwitchedOutputProgram.days = rSwitchedOutputProgram.days;
                break;

            case PWH:
                PwhProgram lPwhProgram = (PwhProgram) local;
                PwhProgram rPwhProgram = response.getPwhProgram();
                lPwhProgram.days = rPwhProgram.days;
                break;

            default:
                Log.e(TAG, "onProgramReceived(): unsupported program type: " + local.type);
                return;
        }

        // Persisting the program also re-arms its segment timer and broadcasts it, through
        // setCachedProgram.
        setCachedProgram(local);
    }

    protected void onTemperatureStatisticsCountReceived(@NonNull GetTemperatureStatisticsCount request,
                                                        @NonNull TemperatureStatisticsCount response) {
        Log.d(TAG, "onTemperatureStatisticsCountReceived()");

        long now = Calendar.getInstance().getTimeInMillis();
        TemperatureRecord last = mStorage.getLastTemperatureStatisticsRecord(now);
        int count;
        // With no local record, everything the unit holds is fetched, capped at 5040. Example:
        // 6000 stored gives 5040.
        if (last == null) {
            count = MathUtils.min(
                    response.getStoredCount(),
                    MAX_TEMPERATURE_STATISTICS_RECORDS_COUNT);
        } else {
            // fetch only new records from CU
            count = MathUtils.min((int) ((now - last.getTimestamp()) / TEMPERATURE_STATISTICS_RECORDS_FREQUENCY),
                    response.getStoredCount(),
                    MAX_TEMPERATURE_STATISTICS_RECORDS_COUNT);
        }

        Log.d(TAG, "onTemperatureStatisticsCountReceived()"
                + ": lastRecord: " + last
                + ", count: " + count);

        // When under two minutes have passed, count is 0 and nothing is queued or broadcast.
        if (count == 0) {
            return;
        }

        addCommand(new GetTemperatureStatistics(count), true);
        // Set after queuing so a failure of this fetch, or of anything else, closes the operation
        // in onCommandFailed.
        mIsRequestingTemperatureStatistics = true;
        mBroadcasts.sendGetTemperatureStatisticsStartedBroadcast();
    }

    protected void onTemperatureStatisticsReceived(@NonNull GetTemperatureStatistics request,
                                                   @NonNull TemperatureStatistics response) {
        Log.d(TAG, "onTemperatureStatisticsReceived()");

        // keep only records from the last week, drop records in future
        List<TemperatureRecord> records = response.getRecords();
        Calendar now = Calendar.getInstance();
        long to = now.getTimeInMillis();
        // The window runs from seven days ago up to now. Example: records taken now minus 8 days,
        // or one hour in the future, are dropped with a warning; a record from yesterday is kept.
        now.add(Calendar.DAY_OF_MONTH, -7);
        long from = now.getTimeInMillis();
        records = ArrayUtils.filter(records, temperatureRecord -> {
            long timestamp = temperatureRecord.getTimestamp();
            if (timestamp < from) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                Log.w(TAG, "TemperatureStatisticsFilter.apply(): record in too far in past: "
                        + DateUtils.formatCalendar(calendar, "yyyy-MM-dd HH:mm:ss"));
                return false;
            }
            if (timestamp > to) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                Log.w(TAG, "TemperatureStatisticsFilter.apply(): record in future: "
                        + DateUtils.formatCalendar(calendar, "yyyy-MM-dd HH:mm:ss"));
                return false;
            }
            return true;
        });

        // Only the filtered list is stored; a successful write also sends the statistics
        // broadcast.
        setCachedTemperatureStatistics(records);

        // The flag is cleared and the finished broadcast sent even if the storage write failed.
        mIsRequestingTemperatureStatistics = false;
        mBroadcasts.sendGetTemperatureStatisticsFinishedBroadcast();
    }

    // endregion

    // region BROADCASTS

    protected void onHolidayModeEnded() {
        Log.d(TAG, "onHolidayModeEnded()");

        // Elements are first recomputed from their programs, so they leave holiday settings before
        // the end broadcast goes out.
        updateAllElements();

        HolidayMode holidayMode =
                (HolidayMode) getCachedConstant(ElektrobockConstant.HOLIDAY_MODE);
        holidayMode.enabled = false;
        holidayMode.collisionEnabled = false;

        // do not send HolidayMode to CU, only update local cache
        setCachedConstant(ElektrobockConstant.HOLIDAY_MODE, holidayMode);
        mBroadcasts.sendHolidayModeEndedBroadcast();
    }

    protected void onProgramSegmentEnded(@NonNull com.evtevia.elektrobockprotocol.model.Program program,
                                         @NonNull Pair<Calendar, Object> change) {
        Log.d(TAG, "onProgramSegmentEnded()");

        // The program is the object captured when the task was scheduled. Its current value is
        // pushed into its elements before the segment broadcast goes out.
        switch (program.type) {
            case TEMPERATURE:
                updateProgramElements((TemperatureProgram) program);
                break;

            case SWITCHED_OUTPUT:
                updateProgramElements((SwitchedOutputProgram) program);
                break;

            case PWH:
                updateProgramElements((PwhProgram) program);
                break;

            default:
                Log.e(TAG, "onProgramSegmentEnded(): unknown program type: " + program.type);
                break;
        }

        mBroadcasts.sendProgramSegmentEndedBroadcast(program, change);
    }

    // endregion
    
    // region COMMANDS

    protected void addCommand(@NonNull Command command,
                              boolean internal) {
        // write command can't be sent without connection, mark local data dirty
        if (!internal && !mConnection.isConnected()) {
            Log.d(TAG, "addCommand(): not connected");
            if (command.isType(Command.Type.WRITE)) {
                if (!getCachedBooleanConstant("DIRTY")) {
                    setCachedConstant("DIRTY", true);
                }
            }
        } else if (!internal && mIsCollision && !mExternalCommandsAllowedInCollision) {
            Log.e(TAG, "addCommand(): can't add a command in data collision state: "
                    + Log.toString(command));
            mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.COULD_NOT_ADD_COMMAND, command);
        } else {
            mConnection.addCommand(command);
        }
    }

    protected void addCommand(@NonNull Command command,
                              ICallback<Command> onResponse,
                              boolean internal) {
        // The callback is attached to the command itself before it goes through the same gating,
        // so a refused command never calls it back.
        command.onResponse = onResponse;
        addCommand(command, internal);
    }

    // endregion

    // region STORAGE

    @Nullable
    protected Object getCachedConstant(@NonNull Constant constant) {
        // Every constant getter below logs and delegates to storage; a null or default value comes
        // from storage's own handling.
        return getCachedConstant(constant.id);
    }

    @Nullable
    protected Object getCachedConstant(@NonNull String id) {
        Log.d(TAG, "getCachedConstant(): id: " + id);
        return mStorage.getConstant(id);
    }

    @Nullable
    protected Object getCachedConstant(@NonNull ElektrobockConstant constant) {
        Log.d(TAG, "getCachedConstant(): constant: " + constant);
        return mStorage.getConstant(constant);
    }

    protected String getCachedStringConstant(@NonNull String id) {
        Log.d(TAG, "getCachedStringConstant(): id: " + id);
        return mStorage.getStringConstant(id);
    }

    protected String getCachedStringConstant(@NonNull ElektrobockConstant constant) {
        Log.d(TAG, "getCachedStringConstant(): constant: " + constant);
        return mStorage.getStringConstant(constant);
    }

    protected int getCachedIntConstant(@NonNull String id) {
        Log.d(TAG, "getCachedIntConstant(): id: " + id);
        return mStorage.getIntConstant(id);
    }

    protected int getCachedIntConstant(@NonNull ElektrobockConstant constant) {
        Log.d(TAG, "getCachedIntConstant(): constant: " + constant);
        return mStorage.getIntConstant(constant);
    }

    protected long getCachedLongConstant(@NonNull String id) {
        Log.d(TAG, "getCachedLongConstant(): id: " + id);
        return mStorage.getLongConstant(id);
    }

    protected long getCachedLongConstant(@NonNull ElektrobockConstant constant) {
        Log.d(TAG, "getCachedLongConstant(): constant: " + constant);
        return mStorage.getLongConstant(constant);
    }

    protected boolean getCachedBooleanConstant(@NonNull String id) {
        Log.d(TAG, "getCachedBooleanConstant(): id: " + id);
        return mStorage.getBooleanConstant(id);
    }

    protected boolean getCachedBooleanConstant(@NonNull ElektrobockConstant constant) {
        Log.d(TAG, "getCachedBooleanConstant(): constant: " + constant);
        return mStorage.getBooleanConstant(constant);
    }

    protected void setCachedConstant(@NonNull ElektrobockConstant constant,
                                     Object value) {
        // The typed overloads convert to the string id and end in setCachedConstant(String).
        setCachedConstant(constant.id(), value);
    }

    protected void setCachedConstant(@NonNull PocketHomeConstant constant,
                                     Object value) {
        setCachedConstant(constant.id(), value);
    }

    protected void setCachedConstant(@NonNull ThermostatPT32Constant constant,
                                     Object value) {
        setCachedConstant(constant.id(), value);
    }

    protected void setCachedConstant(@NonNull PT41Constant constant,
                                     Object value) {
        setCachedConstant(constant.id(), value);
    }

    protected void setCachedConstant(@NonNull Constant constant,
                                     Object value) {
        setCachedConstant(constant.id, value);
    }

    protected void setCachedConstant(@NonNull String id,
                                     Object value) {
        Log.d(TAG, "setCachedConstant(): id: " + id + ", value: " + value);
        // A constant broadcast is sent only after a successful write; a failed write is logged and
        // stays silent.
        if (!mStorage.setConstant(id, value)) {
            Log.e(TAG, "setCachedConstant(): failed to set cached constant: id: " + id
                    + ", value: " + value);
        } else {
            mBroadcasts.sendConstantBroadcast(id);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void updateConstantFromCommand(@NonNull Constant constant,
                                             @NonNull Command command) {
        Log.d(TAG, "updateConstantFromCommand(): id: " + constant.id);

        // The descriptor receives the cached value along with the command when computing the new
        // value.
        Object oldValue = getCachedConstant(constant);
        Object value = constant.valueFromCommand(command, oldValue);

        // A null result stores nothing and skips the after-receive hook.
        if (value == null) {
            Log.e(TAG, "updateConstantFromCommand(): failed to get constant value: " + constant);
            return;
        }

        // Order: descriptor, then storage and broadcast, then the hook, so the hook sees the
        // stored value.
        constant.value = value;
        setCachedConstant(constant, value);

        afterConstantReceived(constant, value);
    }

    @Nullable
    protected Element getCachedElement(@NonNull Element.Type type, int id) {
        Log.d(TAG, "getCachedElement(): type: " + type + ", id: " + id);
        Element element = mStorage.getElement(type, id);
        if (element == null) {
            Log.e(TAG, "getCachedElement(): failed to get cached element: type: " + type
                    + ", id: " + id);
        }
        return element;
    }

    protected void setCachedElement(@NonNull Element element) {
        Log.d(TAG, "setCachedElement(): element: " + element);
        // An element broadcast follows only a successful write.
        if (!mStorage.setElement(element)) {
            Log.e(TAG, "setCachedElement(): failed to set cached element: " + element);
        } else {
            mBroadcasts.sendElementBroadcast(element.type, element.id);
        }
    }

    @Nullable
    protected List<Element> getCachedElements() {
        Log.d(TAG, "getCachedElements()");
        List<Element> elements = mStorage.getElements();
        if (elements == null) {
            Log.e(TAG, "getCachedElements(): failed to get cached elements");
        }
        return elements;
    }

    @Nullable
    protected com.evtevia.elektrobockprotocol.model.Program getCachedProgram(int id) {
        Log.d(TAG, "getCachedProgram(): id: " + id);
        // Programs are loaded with their days, which sendProgram and the segment scheduler need.
        com.evtevia.elektrobockprotocol.model.Program program = mStorage.getProgramWithDays(id);
        if (program == null) {
            Log.e(TAG, "getCachedProgram(): failed to get cached program: id: " + id);
        }
        return program;
    }

    protected void setCachedProgram(@NonNull com.evtevia.elektrobockprotocol.model.Program program) {
        Log.d(TAG, "setCachedProgram(): program: " + program);
        // A successful write re-arms the program's segment timer and broadcasts the program; a
        // failure does neither.
        if (!mStorage.setProgramWithDays(program)) {
            Log.e(TAG, "setCachedProgram(): failed to set cached program: " + program);
        } else {
            scheduleProgramSegmentEndedBroadcast(program.id);
            mBroadcasts.sendProgramBroadcast(program.id);
        }
    }

    @Nullable
    protected List<com.evtevia.elektrobockprotocol.model.Program> getCachedPrograms() {
        Log.d(TAG, "getCachedPrograms()");
        List<com.evtevia.elektrobockprotocol.model.Program> programs = mStorage.getPrograms();
        if (programs == null) {
            Log.e(TAG, "getCachedPrograms(): failed to get cached programs");
        }
        return programs;
    }

    protected void setCachedTemperatureStatistics(@NonNull List<TemperatureRecord> records) {
        Log.d(TAG, "setCachedTemperatureStatistics(): recordsCount: " + records.size());
        // A statistics broadcast follows only a successful write.
        if (!mStorage.setTemperatureStatistics(records)) {
            Log.e(TAG,
                    "setCachedTemperatureStatistics(): failed to set cached temperature statistics");
        } else {
            mBroadcasts.sendTemperatureStatisticsBroadcast();
        }
    }

    // endregion

    // region UPDATE

    private void updateProgramElements(@NonNull TemperatureProgram program) {
        Log.d(TAG, "updateProgramElements(): program: " + program.id);

        // clone program, we don't want to change cached program
        TemperatureProgram clone = new TemperatureProgram(program);
        // way to sort days is different from CU, so let's make them work with Calendar#get()
        clone.sortForCU();

        // Only elements assigned to this program id are touched. MANUAL elements are skipped, and
        // the rest switch to AUTO with the program's current temperature.
        List<Element> elements = mStorage.getElementsByProgram(clone.id);
        int temperature = clone.getCurrentTemperature();
        Log.d(TAG, "updateProgramElements(): temperature: " + temperature);
        for (Element element : elements) {
            if (element.mode != Element.Mode.MANUAL) {
                element.mode = Element.Mode.AUTO;
                element.autoTemperature = temperature;
                // Each changed element is stored and broadcast, sent to the unit as internal, and,
                // outside synchronization, requested back from the unit.
                setCachedElement(element);

                sendElement(element.type, element.id, true);

                if (!mIsSynchronizing) {
                    requestElement(element.type, element.id, true);
                }
            }
        }
    }

    private void updateProgramElements(@NonNull SwitchedOutputProgram program) {
        Log.d(TAG, "updateProgramElements(): program: " + program.id);

        // clone program, we don't want to change cached program
        SwitchedOutputProgram clone = new SwitchedOutputProgram(program);
        // way to sort days is different from CU, so let's make them work with Calendar#get()
        clone.sortForCU();

        // Same flow as the temperature variant, except the program's current state sets each
        // element's enabled flag.
        List<Element> elements = mStorage.getElementsByProgram(clone.id);
        boolean switchedOutput = clone.getCurrentState();
        Log.d(TAG, "updateProgramElements(): switchedOutput: " + switchedOutput);

        for (Element element : elements) {
            if (element.mode != Element.Mode.MANUAL) {
                element.mode = Element.Mode.AUTO;
                element.enabled = switchedOutput;
                setCachedElement(element);

                sendElement(element.type, element.id, true);

                if (!mIsSynchronizing) {
                    requestElement(element.type, element.id, true);
                }
            }
        }
    }

    private void updateProgramElements(@NonNull PwhProgram program) {
        Log.d(TAG, "updateProgramElements(): program: " + program.id);

        // clone program, we don't want to change cached program
        PwhProgram clone = new PwhProgram(program);
        // way to sort days is different from CU, so let's make them work with Calendar#get()
        clone.sortForCU();

        // A PWH program drives the single PH_PKXX element with id 0, whatever its mode. Only its
        // PWH temperature is changed.
        Element element = mStorage.getElement(Element.Type.PH_PKXX, 0);
        int currentTemperature = clone.getCurrentTemperature();
        Log.d(TAG, "updateProgramElements(): currentTemperature: " + currentTemperature);
        element.pwhTemperature = currentTemperature;
        setCachedElement(element);

        sendElement(element.type, element.id, true);

        // Outside synchronization the element is requested back after being sent.
        if (!mIsSynchronizing) {
            requestElement(element.type, element.id, true);
        }
    }

    private void updateAllElements() {
        Log.d(TAG, "updateAllElements()");

        // element.program is used as a position in the list of programs with days, not as a
        // looked-up id.
        List<Element> elements = mStorage.getElements();
        List<com.evtevia.elektrobockprotocol.model.Program> programs = mStorage.getProgramsWithDays();

        for (Element element : elements) {
            // don't update manually configured elements
            if (element.mode == Element.Mode.MANUAL) {
                continue;
            }

            // program configuration is corrupted
            if (element.program < 0 || element.program >= programs.size()) {
                Log.e(TAG, "updateAllElements(): invalid element program: " + element.program);
                continue;
            }

            com.evtevia.elektrobockprotocol.model.Program program = programs.get(element.program);
            switch (program.type) {
                // element is configured to work in temperature based program, update its target
                // temperature
                case TEMPERATURE:
                    TemperatureProgram temperatureProgram = new TemperatureProgram((TemperatureProgram) program);
                    temperatureProgram.sortForCU();
                    int temperature = temperatureProgram.getCurrentTemperature();
                    element.mode = Element.Mode.AUTO;
                    element.autoTemperature = temperature;
                    break;

                // element is configured to work in switched output program, set its current state
                case SWITCHED_OUTPUT:
                    SwitchedOutputProgram switchedOutputProgram = new SwitchedOutputProgram((SwitchedOutputProgram) program);
                    switchedOutputProgram.sortForCU();
                    boolean switchedOutput = switchedOutputProgram.getCurrentState();
                    element.mode = Element.Mode.AUTO;
                    element.enabled = switchedOutput;
                    break;

                // element is configured to work in PWH program
                case PWH:
                    // A PWH assignment changes no field here, but the element is still stored,
                    // sent and, outside synchronization, requested below.
                    Log.d(TAG, "updateAllElements(): nothing to update for PWH program");
                    break;

                default:
                    Log.e(TAG, "updateAllElements(): unknown program type: " + program.type);
                    break;
            }

            // Each non-manual element with a valid program is written back, which triggers an
            // element broadcast on success.
            setCachedElement(element);

            // send changes to device
            sendElement(element.type, element.id, true);

            // request element settings, if we're not synchronizing
            if (!mIsSynchronizing) {
                requestElement(element.type, element.id, true);
            }
        }
    }

    // endregion

    protected abstract TBroadcasts createBroadcasts(@NonNull Context context);
}
