/*
 * Turns service events into in-process broadcasts through LocalBroadcastManager, so each event
 * becomes an Intent with a fixed action string plus a few extras that receivers read by key. Most
 * methods log, build one Intent and send it, with no state between calls. The exception is command
 * failures: each failed request/response pair is added to a deque capped at ten entries. The whole
 * deque is then rendered as text and sent with every failure broadcast. Error broadcasts go
 * through three overloads that all end in the Parcelable variant.
 */
package com.evtevia.elektrobockprotocol.helper;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.utils.Log;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

public class BroadcastsHelper {
    private static final String TAG = "com.evtevia.elektrobockprotocol.helper.BroadcastsHelper";

    /**
     * Obtained once in the constructor from the given context. Every send method in this class
     * goes through it, so broadcasts reach only receivers registered with the same
     * LocalBroadcastManager instance.
     */
    protected LocalBroadcastManager mManager;

    /**
     * Holds (request, response) pairs, oldest at the head. The constructor argument 10 is only an
     * initial capacity hint. The cap of ten entries is enforced in sendCommandFailedBroadcast, not
     * by ArrayDeque.
     */
    protected final ArrayDeque<Pair<Command, Command>> mFailedCommandsQueue = new ArrayDeque<>(10);

    public BroadcastsHelper(Context context) {
        this.mManager = LocalBroadcastManager.getInstance(context);
    }

    public void sendErrorBroadcast(ElektrobockService.Error cause) {
        // The cast is needed because a bare null matches both the Exception and Parcelable
        // overloads. Receivers of this variant get a null "data" extra.
        sendErrorBroadcast(cause, (Parcelable) null);
    }

    public void sendErrorBroadcast(ElektrobockService.Error cause, Exception exception) {
        // The exception is wrapped in a Bundle under "exception". Since Bundle is Parcelable, the
        // next call resolves to the Parcelable overload, and receivers unwrap it from "data" and
        // then "exception".
        Bundle data = new Bundle();
        data.putSerializable("exception", exception);

        sendErrorBroadcast(cause, data);
    }

    public void sendErrorBroadcast(ElektrobockService.Error cause, Parcelable data) {
        Log.d(TAG, "sendErrorBroadcast(): cause: " + cause);

        // Every error path ends here, so all error broadcasts share this action with the keys
        // "cause" and "data".
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_ERROR");
        intent.putExtra("cause", cause);
        intent.putExtra("data", data);
        mManager.sendBroadcast(intent);
    }

    public void sendCommandFailedBroadcast(Command request, Command response) {
        Log.d(TAG, "sendCommandFailedBroadcast()");
        // Keep only the most recent failed command pairs.
        if (mFailedCommandsQueue.size() >= 10) {
            mFailedCommandsQueue.pollFirst();
        }
        mFailedCommandsQueue.addLast(new Pair<>(request, response));

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_COMMAND_FAILED");
        // The extra carries the whole retained history as text, not just the pair that just
        // failed.
        intent.putExtra("data", failedCommandQueueToString());
        mManager.sendBroadcast(intent);
    }

    public void sendEnabledBroadcast() {
        Log.d(TAG, "sendEnabledBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_ENABLED");
        mManager.sendBroadcast(intent);
    }

    public void sendDisabledBroadcast() {
        Log.d(TAG, "sendDisabledBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_DISABLED");
        mManager.sendBroadcast(intent);
    }

    public void sendPairedDevicesBroadcast(Set<BluetoothDevice> pairedDevices) {
        Log.d(TAG, "sendPairedDevicesBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_PAIRED_DEVICES");
        // A Set has no Intent extra form, so it is copied into an ArrayList. The list order
        // follows the set's iteration order.
        intent.putExtra("devices", new ArrayList<>(pairedDevices));
        mManager.sendBroadcast(intent);
    }

    public void sendDiscoveredDeviceBroadcast(BluetoothDevice device) {
        Log.d(TAG, "sendDiscoveredDeviceBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCOVERED_DEVICE");
        // Only the address string is sent, unlike sendDiscoveredDevicesBroadcast, which puts the
        // device objects under "devices". Receivers of this action must resolve the device by
        // address.
        intent.putExtra("device", device.getAddress());
        mManager.sendBroadcast(intent);
    }

    public void sendDiscoveredDevicesBroadcast(ArrayList<BluetoothDevice> discoveredDevices) {
        Log.d(TAG, "sendDiscoveredDevicesBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCOVERED_DEVICES");
        intent.putExtra("devices", discoveredDevices);
        mManager.sendBroadcast(intent);
    }

    public void sendConnectingBroadcast() {
        Log.d(TAG, "sendConnectingBroadcast()");
        Intent resultIntent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTING");
        mManager.sendBroadcast(resultIntent);
    }

    public void sendConnectedBroadcast(String connectedDevice) {
        Log.d(TAG, "sendConnectedBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTED");
        // The device travels as whatever string the caller passes. This class does not format or
        // check it.
        intent.putExtra("device", connectedDevice);
        mManager.sendBroadcast(intent);
    }

    public void sendDisconnectingBroadcast() {
        Log.d(TAG, "sendDisconnectingBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTING");
        mManager.sendBroadcast(intent);
    }

    public void sendDisconnectedBroadcast() {
        Log.d(TAG, "sendDisconnectedBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTED");
        mManager.sendBroadcast(intent);
    }

    public void sendConnectionStateBroadcast(boolean isConnected) {
        Log.d(TAG, "sendConnectionStateBroadcast(): isConnected: " + isConnected);
        Intent resultIntent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTION_STATE");
        // This state broadcast uses the key "connected". The synchronization, working,
        // service-mode and heating broadcasts use "value" for their boolean.
        resultIntent.putExtra("connected", isConnected);
        mManager.sendBroadcast(resultIntent);
    }

    public void sendSynchronizationStateBroadcast(boolean isSynchronizing) {
        Log.d(TAG, "sendSynchronizationStateBroadcast(): isSynchronizing: " + isSynchronizing);
        Intent resultIntent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STATE");
        resultIntent.putExtra("value", isSynchronizing);
        mManager.sendBroadcast(resultIntent);
    }

    public void sendWorkingStateBroadcast(boolean isWorking) {
        Log.d(TAG, "sendWorkingStateBroadcast(): isWorking: " + isWorking);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_WORKING_STATE");
        intent.putExtra("value", isWorking);
        mManager.sendBroadcast(intent);
    }

    public void sendReadyBroadcast() {
        Log.d(TAG, "sendReadyBroadcast()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_READY");
        mManager.sendBroadcast(intent);
    }

    public void sendInvalidPasswordBroadcast() {
        Log.d(TAG, "sendInvalidPasswordBroadcast()");

        // Carries no extras. The action itself is the whole message, as with the ready, collision
        // and enabled/disabled broadcasts.
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_INVALID_PASSWORD");
        mManager.sendBroadcast(intent);
    }

    public void sendCollisionBroadcast() {
        Log.d(TAG, "sendCollisionBroadcast()");

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_COLLISION");
        mManager.sendBroadcast(intent);
    }

    public void sendSynchronizationStartedBroadcast() {
        Log.d(TAG, "sendSynchronizationStartedBroadcast()");
        // The started/finished pair brackets a synchronization run. It is separate from
        // sendSynchronizationStateBroadcast, which reports a boolean under "value".
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STARTED");
        mManager.sendBroadcast(intent);
    }

    public void sendSynchronizationFinishedBroadcast() {
        Log.d(TAG, "sendSynchronizationFinishedBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_FINISHED");
        mManager.sendBroadcast(intent);
    }

    public void sendServiceModeBroadcast(boolean isServiceMode) {
        Log.d(TAG, "sendServiceModeBroadcast(): isServiceMode: " + isServiceMode);
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_SERVICE_MODE");
        intent.putExtra("value", isServiceMode);
        mManager.sendBroadcast(intent);
    }

    public void sendHeatingBroadcast(boolean isHeating) {
        Log.d(TAG, "sendHeatingBroadcast(): isHeating: " + isHeating);
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_HEATING");
        intent.putExtra("value", isHeating);
        mManager.sendBroadcast(intent);
    }

    public void sendConstantBroadcast(String id) {
        Log.d(TAG, "sendConstantBroadcast(): id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_CONSTANT");
        intent.putExtra("id", id);
        mManager.sendBroadcast(intent);
    }

    public void sendElementBroadcast(Element.Type type, int id) {
        Log.d(TAG, "sendElementBroadcast(): type: " + type + ", id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_ELEMENT");
        // The element, element-info and element-configuration broadcasts put the same "type" and
        // "id" extras and differ only in action. Receivers must look up the element data
        // themselves.
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        mManager.sendBroadcast(intent);
    }

    public void sendElementInfoBroadcast(Element.Type type, int id) {
        Log.d(TAG, "sendElementInfoBroadcast(): type: " + type + ", id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_ELEMENT_INFO");
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        mManager.sendBroadcast(intent);
    }

    public void sendElementConfigurationBroadcast(Element.Type type, int id) {
        Log.d(TAG, "sendElementConfigurationBroadcast(): type: " + type + ", id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_ELEMENT_CONFIGURATION");
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        mManager.sendBroadcast(intent);
    }

    public void sendProgramBroadcast(int id) {
        Log.d(TAG, "sendProgramBroadcast(): id: " + id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_PROGRAM");
        // Only the program id is sent. Receivers fetch the program contents elsewhere.
        intent.putExtra("id", id);
        mManager.sendBroadcast(intent);
    }

    public void sendProgramSegmentEndedBroadcast(Program program, Pair<Calendar, Object> change) {
        // program must be non-null because its id is read before anything else.
        Log.d(TAG, "sendProgramSegmentEndedBroadcast(): program: " + program.id);

        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_PROGRAM_SEGMENT_ENDED");
        intent.putExtra("id", program.id);
        // The cast forces the Serializable overload of putExtra for the type value.
        intent.putExtra("type", (Serializable) program.type);

        // The runtime type of change.second must match program.type. For TEMPERATURE or PWH it
        // must be an Integer, and for SWITCHED_OUTPUT a Boolean; otherwise the cast throws
        // ClassCastException before anything is sent. change.first is not used here.
        switch(program.type) {
            case TEMPERATURE:
            case PWH:
                intent.putExtra("value", (Integer) change.second);
                break;
            case SWITCHED_OUTPUT:
                intent.putExtra("value", (Boolean) change.second);
                break;
            default:
                // For any other type the error is only logged, and the broadcast still goes out
                // with "id" and "type" but no "value" extra.
                Log.e(TAG, "sendProgramSegmentEndedBroadcast(): unknown program type: " + program.type);
                break;
        }

        mManager.sendBroadcast(intent);
    }

    public void sendHolidayModeEndedBroadcast() {
        Log.d(TAG, "sendHolidayModeEndedBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_HOLIDAY_MODE_ENDED");
        mManager.sendBroadcast(intent);
    }

    public void sendTemperatureStatisticsBroadcast() {
        Log.d(TAG, "sendTemperatureStatisticsBroadcast()");
        // Signals only that statistics are available; no statistics data is attached to the
        // intent.
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_TEMPERATURE_STATISTICS");
        mManager.sendBroadcast(intent);
    }

    public void sendGetTemperatureStatisticsStartedBroadcast() {
        Log.d(TAG, "sendGetTemperatureStatisticsStartedBroadcast()");
        // Together with the finished broadcast below, this brackets a statistics fetch so
        // receivers can show and clear progress.
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_GET_TEMPERATURE_STATISTICS_STARTED");
        mManager.sendBroadcast(intent);
    }

    public void sendGetTemperatureStatisticsFinishedBroadcast() {
        Log.d(TAG, "sendGetTemperatureStatisticsFinishedBroadcast()");
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_GET_TEMPERATURE_STATISTICS_FINISHED");
        mManager.sendBroadcast(intent);
    }

    protected String failedCommandQueueToString() {
        // Builds one block per pair, from oldest to newest in deque order. For example, two stored
        // pairs give "-> A\n<- B\n\n-> C\n<- D\n\n", where A to D are the rendered commands. An
        // empty deque yields an empty string, which does not happen from
        // sendCommandFailedBroadcast because it adds a pair first.
        StringBuilder builder = new StringBuilder();
        for (Pair<Command, Command> commands : mFailedCommandsQueue) {
            // Each command is rendered through com.evtevia.utils.Log.toString. An arrow shows
            // direction: "->" marks the request and "<-" the response.
            builder.append("-> ").append(com.evtevia.utils.Log.toString(commands.first))
                    .append("\n").append("<- ")
                    .append(com.evtevia.utils.Log.toString(commands.second))
                    .append("\n\n");
        }

        return builder.toString();
    }
}
