package com.evtevia.elektrobockprotocol.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetProgram;
import com.evtevia.elektrobockprotocol.commands.Program;
import com.evtevia.elektrobockprotocol.commands.SlaveCount;
import com.evtevia.elektrobockprotocol.connection.ethernet.EthernetConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Messages cut out of what the socket reads, whatever the pieces it arrives in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandConnectionTest {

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
        connection.addCommand(request);

        // the program answer in two reads, the second ending inside the synchronization unit;
        // then the rest of it, an empty message and a message that the device sends by itself
        byte[] program = new Program(3).toArray();
        MessageConnection receiver = connection;
        receiver.onReceive(bytes(program, 0, 40));
        receiver.onReceive(join(bytes(program, 40, program.length), bytes(SYNCHRONIZATION_UNIT, 0, 2)));
        assertEquals(0, responses.size());
        receiver.onReceive(join(bytes(SYNCHRONIZATION_UNIT, 2, 4), SYNCHRONIZATION_UNIT,
                new byte[] {4, 'P', 0x0a, 0, 2, 0, ' '}, SYNCHRONIZATION_UNIT));

        assertEquals(2, responses.size());
        assertSame(request, responses.get(0)[0]);
        assertEquals(3, ((Program) responses.get(0)[1]).getId());
        assertNull(responses.get(1)[0]);
        assertEquals(2, ((SlaveCount) responses.get(1)[1]).getCount());
    }

    private static byte[] bytes(byte[] array, int from, int to) {
        return java.util.Arrays.copyOfRange(array, from, to);
    }

    private static byte[] join(byte[]... arrays) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            result.writeBytes(array);
        }
        return result.toByteArray();
    }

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
