/*
 * Runs BluetoothConnection and its connect and accept threads on Robolectric's Bluetooth shadows:
 * listing paired and discovered devices, connecting and exchanging one command over the shadow
 * socket streams, a reconnect that cannot start, a refused connection and an accepted incoming
 * socket. Results come either as local broadcasts, which listen records under the action name
 * without PREFIX, or through listener callbacks posted to a Handler, and each is awaited with
 * mHost.waitFor. Two tests give the connection a HandlerThread looper and quit it at the end.
 */
package com.evtevia.elektrobockprotocol.connection.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evtevia.elektrobockprotocol.commands.ChangeCount;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetChangeCount;
import com.evtevia.elektrobockprotocol.connection.AcceptThread;
import com.evtevia.elektrobockprotocol.connection.ConnectThread;
import com.evtevia.elektrobockprotocol.connection.Socket;
import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.thermostatpt32wifi.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/** J11: the protocol library's Bluetooth transport on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    /**
     * Action prefix of the service's broadcasts; listen adds it to the filter and the receiver
     * strips it for the map keys.
     */
    private static final String PREFIX = "com.evtevia.elektrobockprotocol.service.";

    private final Host mHost = new Host();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The default adapter is backed by Robolectric's shadow; each test sets its enabled state and,
     * where needed, its bonded devices.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice mDevice = mAdapter.getRemoteDevice("00:11:22:33:44:55");
    /**
     * Only the last intent of each action is kept, so a repeated action replaces the earlier one;
     * the reconnect test clears the map to see a new one.
     */
    private final Map<String, Intent> mBroadcasts = new ConcurrentHashMap<>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        // Registers with LocalBroadcastManager, so only broadcasts sent in-process through it are
        // recorded.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.put(intent.getAction().substring(PREFIX.length()), intent);
            }
        }, filter);
    }

    @Test
    public void listsPairedDeviceConnectsAndExchangesCommand() throws Exception {
        listen("BROADCAST_PAIRED_DEVICES", "BROADCAST_CONNECTED");
        // The adapter starts off so that the first getPairedDevices call fails.
        shadowOf(mAdapter).setEnabled(false);
        // One bonded device, which must be the whole list broadcast below.
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(mDevice));
        HandlerThread thread = new HandlerThread("connection");
        thread.start();
        // The connection's Handler runs on its own thread, separate from the test's main looper.
        BluetoothConnection connection = new BluetoothConnection(mApp, new Handler(thread.getLooper()));
        connection.setActive(true);
        connection.onCreate();

        // false while the adapter is off; after enable the same request returns true and the list
        // arrives as a broadcast.
        assertFalse(connection.getPairedDevices());
        connection.enable();
        assertTrue(connection.getPairedDevices());
        assertTrue(mHost.waitFor(() -> mBroadcasts.containsKey("BROADCAST_PAIRED_DEVICES"), 10_000));
        // The "devices" extra holds exactly the one bonded device.
        assertEquals(Collections.singletonList(mDevice),
                mBroadcasts.get("BROADCAST_PAIRED_DEVICES").getParcelableArrayListExtra("devices"));

        // connect returns true once started; the connection itself shows up as a broadcast whose
        // "device" extra is the address.
        assertTrue(connection.connect(mDevice.getAddress()));
        assertTrue(mHost.waitFor(() -> mBroadcasts.containsKey("BROADCAST_CONNECTED"), 10_000));
        assertEquals(mDevice.getAddress(), mBroadcasts.get("BROADCAST_CONNECTED").getStringExtra("device"));

        // the command goes out as its bytes and the synchronisation unit
        BluetoothSocket socket = ((BluetoothSocketWrapper) ReflectionHelpers.getField(connection, "mSocket")).mSocket;
        // Filled by the request's onResponse callback once the answer is parsed.
        AtomicReference<Command> response = new AtomicReference<>();
        GetChangeCount request = new GetChangeCount(GetChangeCount.Reason.UPDATE);
        request.onResponse = response::set;
        connection.addCommand(request);
        // The shadow socket's output sink yields what the connection writes.
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // The 7 request bytes plus 4 of the synchronization unit, 11 in all.
        byte[] received = new byte[request.toArray().length + 4];
        // read may return fewer bytes than asked, so the loop reads until all 11 have arrived.
        for (int n = 0; n < received.length; ) {
            n += sent.read(received, n, received.length - n);
        }
        // -3, -2, 13, 10 are FD FE 0D 0A as signed bytes, the unit that ends the command.
        assertArrayEquals(new byte[] {6, 0, 0, 0, 5, 0, 2, -3, -2, 13, 10}, received);

        // the device's answer reaches the command
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {5, 0, 0, 1, 2, 0, 0, -3, -2, 13, 10});
        // The answer, ended by the same unit, is parsed into a ChangeCount and handed to the
        // request's onResponse.
        assertTrue(mHost.waitFor(() -> response.get() != null, 10_000));
        // 258 is larger than one byte holds, so the value is read from more than one byte of the
        // answer.
        assertEquals(258, ((ChangeCount) response.get()).getValue());
        // quitSafely lets messages already queued run before the thread ends.
        thread.quitSafely();
    }

    @Test
    public void reconnectThatCannotStartEndsTheConnectionAndTheNextConnectIsAnnounced() {
        listen("BROADCAST_CONNECTED", "BROADCAST_DISCONNECTED");
        // The adapter is on for the first connect.
        shadowOf(mAdapter).setEnabled(true);
        HandlerThread thread = new HandlerThread("connection");
        thread.start();
        BluetoothConnection connection = new BluetoothConnection(mApp, new Handler(thread.getLooper()));
        connection.setActive(true);
        // With reconnect enabled a failure would normally lead to a new attempt.
        connection.setReconnectEnabled(true);
        assertTrue(connection.connect(mDevice.getAddress()));
        assertTrue(mHost.waitFor(() -> mBroadcasts.containsKey("BROADCAST_CONNECTED"), 10_000));

        // the device resets the connection while Bluetooth is off: no reconnect can start
        mBroadcasts.clear();
        // With the adapter off no reconnect can start.
        shadowOf(mAdapter).setEnabled(false);
        // Reports the failure straight to the connection with a reset message.
        connection.onConnectionFailure(mDevice.getAddress(), new IOException("Connection reset by peer"));
        // The connection must end and broadcast DISCONNECTED instead of waiting for a reconnect.
        assertTrue(mHost.waitFor(() -> mBroadcasts.containsKey("BROADCAST_DISCONNECTED"), 10_000));

        shadowOf(mAdapter).setEnabled(true);
        // The map was cleared, so this CONNECTED is new: a later connect is accepted and announced
        // again.
        assertTrue(connection.connect(mDevice.getAddress()));
        assertTrue(mHost.waitFor(() -> mBroadcasts.containsKey("BROADCAST_CONNECTED"), 10_000));
        thread.quitSafely();
    }

    @Test
    @Config(shadows = RefusingDevice.class)
    public void refusedConnectionIsReported() throws Exception {
        shadowOf(mAdapter).setEnabled(true);
        // Only the connect thread runs here, with no connection object around it.
        BluetoothConnectThread thread = new BluetoothConnectThread(mAdapter, mDevice.getAddress());
        AtomicReference<Exception> failure = new AtomicReference<>();
        thread.setOnConnectedListener(new ConnectThread.OnConnectedListener() {
            @Override
            public void onConnectionFailure(String address, Exception exception) {
                failure.set(exception);
            }

            @Override
            public <S extends Socket> void onConnected(String address, S socket) {
            }
        }, new Handler(Looper.getMainLooper()));

        thread.start();
        thread.join(10_000);
        // The thread must end after the refusal rather than keep running.
        assertFalse(thread.isAlive());
        assertTrue(mHost.waitFor(() -> failure.get() != null, 10_000));
        // The exception from the shadow socket's connect reaches the listener with its message
        // unchanged.
        assertEquals("Connection refused", failure.get().getMessage());
    }

    /** A device that refuses connections: connecting its socket fails with "Connection refused". */
    @Implements(BluetoothDevice.class)
    public static class RefusingDevice extends ShadowBluetoothDevice {
        /**
         * Replaces only this method of the device shadow; the socket it returns fails on connect
         * with the set exception.
         */
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            shadowOf(socket).setConnectException(new IOException("Connection refused"));
            socket.close();
            return socket;
        }
    }

    @Test
    public void discoveryNeedsPermissionsAndReportsOnlyUnpairedDevices() {
        listen("BROADCAST_ERROR", "BROADCAST_DISCOVERED_DEVICES");
        shadowOf(mAdapter).setEnabled(true);
        // mDevice is bonded and found is not, so the discovery result must keep only found.
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice found = mAdapter.getRemoteDevice("00:11:22:33:44:66");
        // Uses the main looper Handler, since this test waits on broadcasts only.
        BluetoothConnection connection = new BluetoothConnection(mApp, new Handler(Looper.getMainLooper()));
        connection.onCreate();

        // BLUETOOTH alone is not enough: the call returns false and an error broadcast carries the
        // cause.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH);
        assertFalse(connection.getDiscoveredDevices());
        assertTrue(mHost.waitFor(() -> mBroadcasts.containsKey("BROADCAST_ERROR"), 10_000));
        assertEquals(ElektrobockService.Error.BLUETOOTH_DISCOVERY_NOT_POSSIBLE,
                mBroadcasts.get("BROADCAST_ERROR").getSerializableExtra("cause"));

        // With coarse location granted as well, discovery starts.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(connection.getDiscoveredDevices());
        for (BluetoothDevice device : new BluetoothDevice[] {mDevice, found}) {
            // Both devices are reported found through the system's ACTION_FOUND broadcasts.
            mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // DISCOVERY_FINISHED is what makes the connection broadcast its list.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(mHost.waitFor(() -> mBroadcasts.containsKey("BROADCAST_DISCOVERED_DEVICES"), 10_000));
        // Only the unbonded device is listed; the bonded mDevice is left out.
        assertEquals(Collections.singletonList(found),
                mBroadcasts.get("BROADCAST_DISCOVERED_DEVICES").getParcelableArrayListExtra("devices"));
        // Pairs with the onCreate call at the start of the test.
        connection.onDestroy();
    }

    @Test
    public void acceptedSocketIsHandedOverOpen() throws Exception {
        shadowOf(mAdapter).setEnabled(true);
        BluetoothAcceptThread thread = new BluetoothAcceptThread(mAdapter);
        AtomicReference<String> address = new AtomicReference<>();
        thread.setOnConnectedListener(new AcceptThread.OnConnectedListener() {
            @Override
            public void onConnectionFailure(String device, Exception exception) {
            }

            @Override
            public <S extends Socket> void onConnected(String device, S socket) {
                address.set(device);
            }
        }, new Handler(Looper.getMainLooper()));
        thread.start();

        // The wrapped server socket is fetched by reflection so the shadow can simulate an
        // incoming device.
        BluetoothServerSocket server = ((BluetoothServerSocketWrapper) ReflectionHelpers.getField(thread, "mServerSocket")).mServerSocket;
        // deviceConnected makes the shadow server's accept return a socket for mDevice.
        BluetoothSocket socket = shadowOf(server).deviceConnected(mDevice);
        // The thread ends after this one accepted connection.
        thread.join(10_000);
        assertFalse(thread.isAlive());
        assertTrue(mHost.waitFor(() -> address.get() != null, 10_000));
        assertEquals(mDevice.getAddress(), address.get());
        // The socket is still connected after the handover, so the accept thread did not close it.
        assertTrue(socket.isConnected());
    }
}
