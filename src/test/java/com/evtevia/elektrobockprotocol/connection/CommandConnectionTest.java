/*
 * Drives the connection layer without a device: byte chunks go straight into an
 * EthernetConnection's onReceive to check that messages are cut at the four-byte synchronization
 * unit however the reads split it, and that each answer is paired with the queued request.
 * ReadThread and EthernetConnectThread run on a loopback socket, an unconnected socket and a bad
 * address, with listener callbacks posted to the main looper and run before the assertions.
 * VersionUtilsPH is checked for the firmware from which PH_SB is supported.
 */
package com.evtevia.elektrobockprotocol.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetProgram;
import com.evtevia.elektrobockprotocol.commands.Program;
import com.evtevia.elektrobockprotocol.commands.SlaveCount;
import com.evtevia.elektrobockprotocol.connection.ethernet.EthernetConnectThread;
import com.evtevia.elektrobockprotocol.connection.ethernet.EthernetConnection;
import com.evtevia.elektrobockprotocol.connection.ethernet.EthernetSocketWrapper;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.utils.VersionUtilsPH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Messages cut out of what the socket reads, whatever the pieces it arrives in; the read and
 * connect threads on sockets and addresses that fail; the elements that a firmware supports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandConnectionTest {

    /**
     * The bytes that end a message in these tests: 0xFD 0xFE CR LF.
     */
    private static final byte[] SYNCHRONIZATION_UNIT = {(byte) 0xFD, (byte) 0xFE, 0x0D, 0x0A};

    @Test
    public void messagesAreCutAtSynchronizationUnitsAcrossReads() {
        EthernetConnection connection = new EthernetConnection(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        List<Command[]> responses = new ArrayList<>();
        connection.setListener(new Listener() {
            @Override
            public void onCommandResponse(Command request, Command response) {
                responses.add(new Command[] {request, response});
            }
        });
        connection.setActive(true);
        connection.mIsConnected = true;     // as after connecting; with no write thread nothing is written
        GetProgram request = new GetProgram(3);
        // Queued as the pending request; the program answer below is paired with it, while the
        // later slave count is not.
        connection.addCommand(request);

        // the program answer in two reads, the second ending inside the synchronization unit;
        // then the rest of it, an empty message and a message that the device sends by itself
        byte[] program = new Program(3).toArray();
        // onReceive is called through the MessageConnection type, with chunks cut at points chosen
        // to split messages and units.
        MessageConnection receiver = connection;
        // The first 40 bytes hold no synchronization unit, so nothing is parsed yet.
        receiver.onReceive(bytes(program, 0, 40));
        // The rest of the program plus only FD FE: half a unit does not end the message, hence
        // still zero responses.
        receiver.onReceive(join(bytes(program, 40, program.length), bytes(SYNCHRONIZATION_UNIT, 0, 2)));
        assertEquals(0, responses.size());
        // 0D 0A completes the unit and ends the program; the next full unit ends an empty message;
        // the slave count ends at the last unit.
        receiver.onReceive(join(bytes(SYNCHRONIZATION_UNIT, 2, 4), SYNCHRONIZATION_UNIT,
                new byte[] {4, 'P', 0x0a, 0, 2, 0, ' '}, SYNCHRONIZATION_UNIT));

        // Two responses, not three: the empty message between the units yields none.
        assertEquals(2, responses.size());
        assertSame(request, responses.get(0)[0]);
        assertEquals(3, ((Program) responses.get(0)[1]).getId());
        // The slave count arrived unasked, so it is reported with a null request.
        assertNull(responses.get(1)[0]);
        assertEquals(2, ((SlaveCount) responses.get(1)[1]).getCount());
    }

    @Test
    public void closingTheSocketEndsAReadThatWaitsForData() throws Exception {
        // The server side accepts but never writes, so the read thread blocks waiting for data.
        try (ServerSocket server = new ServerSocket(0);
             java.net.Socket socket = new java.net.Socket("127.0.0.1", server.getLocalPort());
             java.net.Socket device = server.accept()) {
            ReadThread thread = new ReadThread(new EthernetSocketWrapper(socket), true, false, false);
            thread.start();
            Thread.sleep(500);     // the thread waits for data that the device does not send

            // closeSocket runs on another thread and must return within 5 seconds and end the
            // blocked read; a hang would leave either thread alive.
            Thread closing = new Thread(thread::closeSocket);
            closing.start();
            closing.join(5_000);
            assertFalse(closing.isAlive());
            thread.join(5_000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void socketWithoutInputStreamIsReportedAsFailure() throws Exception {
        AtomicBoolean prepared = new AtomicBoolean();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // A java.net.Socket that was never connected has no input stream: getInputStream throws a
        // SocketException.
        ReadThread thread = new ReadThread(new EthernetSocketWrapper(new java.net.Socket()), true, false, false);
        thread.setListener(new IReadThread.Listener() {
            @Override public void onPrepared() { prepared.set(true); }
            @Override public void onReceive(byte[] buffer) {}
            @Override public void onConnectionFailure(String device, Exception e) { failure.set(e); }
        }, new Handler(Looper.getMainLooper()));

        thread.start();
        thread.join(5_000);
        // Callbacks go through the main looper Handler; idle runs them so the atomic values are
        // set before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(failure.get());
        // The failure ended the thread before onPrepared was reached.
        assertFalse(prepared.get());
    }

    @Test
    public void addressWithMoreThanOneColonIsReportedAsFailure() throws Exception {
        AtomicReference<String> failed = new AtomicReference<>();
        // The address with two colons fails, and the listener gets it back unchanged.
        EthernetConnectThread thread = new EthernetConnectThread("fe80::1");
        thread.setOnConnectedListener(new ConnectThread.OnConnectedListener() {
            @Override public void onConnectionFailure(String address, Exception exception) { failed.set(address); }
            @Override public <S extends Socket> void onConnected(String address, S socket) {}
        }, new Handler(Looper.getMainLooper()));

        thread.start();
        thread.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fe80::1", failed.get());
    }

    @Test
    public void elementSbIsSupportedFromFirmware16_5On() {
        // PH_SB is missing at 16.04 and present at 16.05 and later, including a newer major.
        assertFalse(VersionUtilsPH.getSupportedElements("16.04").contains(Element.Type.PH_SB));
        assertTrue(VersionUtilsPH.getSupportedElements("16.05").contains(Element.Type.PH_SB));
        assertTrue(VersionUtilsPH.getSupportedElements("17.01").contains(Element.Type.PH_SB));
    }

    /**
     * from is inclusive and to exclusive, as in Arrays.copyOfRange.
     */
    private static byte[] bytes(byte[] array, int from, int to) {
        return java.util.Arrays.copyOfRange(array, from, to);
    }

    /**
     * Concatenates the arrays in order into one chunk, as one read would deliver them.
     */
    private static byte[] join(byte[]... arrays) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            result.writeBytes(array);
        }
        return result.toByteArray();
    }

    /**
     * Does nothing for each callback, so a test overrides only the one it checks.
     */
    private static class Listener implements CommandConnection.Listener {
        @Override public void onConnected() {}
        @Override public void onDisconnected() {}
        @Override public void onTimeout() {}
        @Override public void onQueueNonEmpty() {}
        @Override public void onQueueEmpty() {}
        @Override public void onLastWriteCommandPolled() {}
        @Override public void onCommandResponse(Command request, Command response) {}
        @Override public void onCommandFailed(Command request, Command response) {}
    }
}
