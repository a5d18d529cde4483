/*
 * Builds command bytes with the PT32 command factory and the command classes, then feeds those
 * bytes, or answers made from them, to the response parsers, so each test checks that what the app
 * writes is what it reads back. The round trips cover temperature and hot water programs, the
 * clock, device messages sent unasked, a firmware version gate, and Parcel copies of commands,
 * constants and elements. throughParcel writes an object and rewinds the parcel before its CREATOR
 * reads a new copy. The constants test installs the PT32 object graph before it builds or parcels
 * any element or constant.
 */
package com.evtevia.elektrobockprotocol.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.ElementsCount;
import com.evtevia.elektrobockprotocol.model.PasswordType;
import com.evtevia.elektrobockprotocol.model.PwhProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.UnitModel;
import com.evtevia.elektrobockprotocol.model.constants.CharConstant;
import com.evtevia.elektrobockprotocol.model.constants.MaintenanceDateConstant;
import com.evtevia.elektrobockprotocol.model.constants.PasswordConstant;
import com.evtevia.elektrobockprotocol.service.DependencyInjector;
import com.evtevia.thermostatpt32wifi.service.ThermostatPT32CommandFactory;
import com.evtevia.thermostatpt32wifi.service.ThermostatPT32Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import dagger.ObjectGraph;

/** Bytes of the commands that the app sends, read back the way the device's answers are read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandsTest {

    /**
     * Builds the SetProgram and SetTime commands from the model values used below.
     */
    private final ThermostatPT32CommandFactory mFactory = new ThermostatPT32CommandFactory();

    @Test
    public void programSentIsReadBackFromTheDeviceAnswer() {
        // The first argument, 3, is the id that both answer parsers below must return.
        TemperatureProgram program = new TemperatureProgram(3, "");
        // Monday out of order, one time past the end of the day and one temperature under the minimum
        program.days.set(0, new ArrayList<>(Arrays.asList(segment(48, 40), segment(150, 34), segment(36, 42),
                segment(69, 2), segment(132, 36), segment(96, 44))));
        // Day 6 is Sunday, since days run Monday 0 to Sunday 6; its first segment gets time 0,
        // which must come back as the first item of that day.
        program.days.get(6).set(0, segment(0, 78));

        // The bytes come out sorted by time, as the assertions below show, while the program
        // object keeps its own order.
        SetProgram command = mFactory.createSetProgram(program);

        // Time 48 is still first in Monday's list, so the sorting seen in the bytes was done on a
        // copy.
        assertEquals(48, program.days.get(0).get(0).time);    // the cached program is left as it was
        // Layout: 3 header bytes, then 7 days of 6 two-byte segments (time, temperature), 84 bytes
        // in all, so index 3 + 2 * 2 is the time byte of Monday's third segment.
        byte[] data = command.toArray();
        // 11:30 (hours << 3 | tens of minutes) and its temperature, third segment of Monday
        assertEquals((11 << 3) | 3, data[3 + 2 * 2]);
        // Sorted, Monday's third segment is the one with time 69, that is 11 * 6 + 3 tens of
        // minutes, which gives (11 << 3) | 3 = 91; its temperature byte is still the 2 that was
        // set, below the minimum.
        assertEquals(2, data[3 + 2 * 2 + 1]);

        // the device answers GetProgram with the same layout (GetProgramPT41 with its own header)
        byte[] pt41 = new byte[88];
        // The PT41 answer is 88 bytes with 0x8d in byte 0 and '#' in byte 3, the checks in
        // ProgramPT41.testData.
        pt41[0] = (byte) 0x8d;
        // ProgramPT41.getId subtracts one from byte 2, so 4 here reads back as id 3.
        pt41[2] = 3 + 1;
        pt41[3] = '#';
        // Copies the 84 day bytes from after SetProgram's 3-byte header to after the 4-byte PT41
        // header, so both answers carry the same days.
        System.arraycopy(data, 3, pt41, 4, 84);
        // GetProgram parses the SetProgram bytes as they are, because the device answers in that
        // layout; both parsers must agree on every assertion in the loop.
        for (Command answer : new Command[] {new GetProgram(3).createResponse(data),
                new GetProgramPT41(3).createResponse(pt41)}) {
            assertEquals(3, ((Program) answer).getId());
            List<List<TemperatureProgram.Segment>> days = ((Program) answer).getTemperatureProgram().days;
            // Read back sorted by time, 150 comes back as 143 (23 * 6 + 5, that is 23:50) and
            // temperature 2 comes back as 6, though the byte sent was 2.
            assertEquals("[36/42, 48/40, 69/6, 96/44, 132/36, 143/34]", toString(days.get(0)));
            // substring(1, 5) skips the list's opening bracket and takes exactly "0/78", Sunday's
            // first segment.
            assertEquals("0/78", toString(days.get(6)).substring(1, 5));
        }

        // hot water program: three segments of four bytes a day
        PwhProgram pwh = new PwhProgram(5, "");
        // Day 2 is Wednesday; each hot water segment carries a start time, an end time and a
        // temperature.
        pwh.days.set(2, new ArrayList<>(Arrays.asList(new PwhProgram.Segment(6, 8, 100),
                new PwhProgram.Segment(12, 14, 120), new PwhProgram.Segment(18, 22, 170))));
        // The same round trip without the PT41 copy: the SetProgram bytes for program 5 go
        // straight into the GetProgram(5) parser.
        Program answer = (Program) new GetProgram(5).createResponse(mFactory.createSetProgram(pwh).toArray());
        PwhProgram.Segment last = answer.getPwhProgram().days.get(2).get(2);
        // The last of the three segments keeps all three values, so the four-byte step per segment
        // lines up to the end of the day.
        assertEquals(Arrays.asList(18, 22, 170), Arrays.asList(last.startTime, last.endTime, last.temperature));
    }

    @Test
    public void timeIsSentInTheDateLayoutOfTheProtocol() {
        // 10 March 2024 is a Sunday; the 33 seconds are not part of what SetTime sends.
        Calendar sunday = new GregorianCalendar(2024, Calendar.MARCH, 10, 21, 47, 33);

        SetTime command = mFactory.createSetTime(sunday);

        byte[] data = command.toArray();
        // SetTime's data starts with 0x01, followed by the date bytes checked below.
        assertEquals(0x01, data[0]);
        // year, month, day, hour and minute as the device's holiday mode answer carries a date
        byte[] answer = data.clone();
        // Only the first byte changes: 5 lets HolidayMode read the date bytes that SetTime wrote.
        answer[0] = 5;
        // The expected date has no seconds, since SetTime sends none; the month goes out as
        // Calendar.MARCH, 2, counted from 0, and the year as 2024 - 2000 = 24.
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 10, 21, 47), new HolidayMode(answer).getEndDate());
        // days numbered as the program days: Monday 0 .. Sunday 6
        assertEquals(6, data[6]);
        // SetTime.createResponse turns a Confirm's bytes into a Confirm and hands any other bytes
        // to Command.createResponse.
        assertTrue(command.createResponse(new Confirm().toArray()) instanceof Confirm);
    }

    @Test
    public void deviceMessagesAreToldApart() {
        // A slave count that the device sends unasked; the same bytes must parse alone and as the
        // answer to GetSlaveCount.
        byte[] slaveCount = {4, 'P', 0x0a, 0, 2, 0, ' '};
        assertEquals(2, ((SlaveCount) Command.createCommand(slaveCount)).getCount());
        assertTrue(new GetSlaveCount(GetSlaveCount.Reason.GET_SLAVE_COUNT).createResponse(slaveCount) instanceof SlaveCount);
        // The same length with 'C' instead of 'P' in byte 1 is parsed as a SendTime instead.
        assertTrue(Command.createCommand(new byte[] {4, 'C', ' ', ' ', ' ', ' ', ' '}) instanceof SendTime);
        // The AuthRequest the app builds must also be recognised when it arrives as a message.
        assertTrue(Command.createCommand(new AuthRequest().toArray()) instanceof AuthRequest);
        // a confirmation is an answer to a request, not a message of its own
        assertNull(Command.createCommand(new Confirm().toArray()));

        // The false argument is the listOnly flag, which the parcel test later checks as true.
        ElementsCount[] counts = ((ElementCounts) new GetElementCounts(false).createResponse(
                new byte[] {6, 0, 2, 0x48, 0, 1, 4, 0x5a, 0})).getCounts();
        // Two entries come back; the second count, 260, is larger than one byte holds, so each
        // count is read from more than one byte.
        assertEquals("[{ type: PH_HD20, count: 2 }, { type: PH_TS20, count: 260 }]", Arrays.toString(counts));
    }

    @Test
    public void firmwareVersionDecidesTheElementRequestLayout() {
        // PH-CJ37 names elements and groups from 16.06 on
        String version = ((FirmwareIncrementalUpdate) Command.createCommand(new byte[] {4, 'Z', 1, 6, 0, 6, 1})).getVersion();
        // The version comes out as major.minor with a two-digit minor, the form VersionUtils
        // splits at the dot.
        assertEquals("16.06", version);
        // For PH-CJ37 the bit is set from 16.06 on: 16.06 and 17.00 ask, 16.05 and 15.09 do not.
        assertTrue(asksForGroupAndName(UnitModel.PH_CJ_37, version));
        assertTrue(asksForGroupAndName(UnitModel.PH_CJ_37, "17.00"));
        assertFalse(asksForGroupAndName(UnitModel.PH_CJ_37, "16.05"));
        assertFalse(asksForGroupAndName(UnitModel.PH_CJ_37, "15.09"));
        // An empty version must yield false rather than fail.
        assertFalse(asksForGroupAndName(UnitModel.PH_CJ_37, ""));   // not read from the device yet
        // The gate depends on the model: PH-CJ39 already asks at 16.01, and PH-CJ38 does not ask
        // even at 17.00.
        assertTrue(asksForGroupAndName(UnitModel.PH_CJ_39, "16.01"));
        assertFalse(asksForGroupAndName(UnitModel.PH_CJ_38, "17.00"));
    }

    @Test
    public void commandsAreTheSameAfterAParcel() {
        // Each command is copied through a real Parcel; its reason, its listOnly flag and its
        // response parsing must survive the copy.
        GetChangeCount changeCount = throughParcel(new GetChangeCount(GetChangeCount.Reason.COLLISION_DETECTION), GetChangeCount.CREATOR);
        assertEquals(GetChangeCount.Reason.COLLISION_DETECTION, changeCount.getReason());
        // The copy still compares ahead of a fresh UPDATE request: the comparator returns -1, so
        // collision detection comes first.
        assertEquals(-1, new Command.Priority.Comparator().compare(changeCount, new GetChangeCount(GetChangeCount.Reason.UPDATE)));
        assertEquals(GetHolidayMode.Reason.COLLISION, throughParcel(new GetHolidayMode(GetHolidayMode.Reason.COLLISION), GetHolidayMode.CREATOR).getReason());
        assertEquals(GetProgramTypes.Reason.COLLISION, throughParcel(new GetProgramTypes(GetProgramTypes.Reason.COLLISION), GetProgramTypes.CREATOR).getReason());
        // After the parcel a Confirm is still no answer to GetSlaveCount, so createResponse gives
        // null.
        assertNull(throughParcel(new GetSlaveCount(GetSlaveCount.Reason.GET_SLAVE_COUNT), GetSlaveCount.CREATOR).createResponse(new Confirm().toArray()));
        assertTrue(throughParcel(new GetElementCounts(true), GetElementCounts.CREATOR).listOnly);

        // an element list with no elements, then with the ids 1 and 5
        GetElementList getElementList = throughParcel(new GetElementList(Element.Type.PH_HD20, true), GetElementList.CREATOR);
        // The shortest element list answer, ending at '#' and holding no ids; listOnly on the
        // answer comes from the request.
        ElementList empty = (ElementList) getElementList.createResponse(new byte[] {5, 0, 0, 0x48, '#'});
        assertTrue(empty.listOnly);
        assertEquals("[]", empty.getIds().toString());
        // The longer answer, also ending at '#', yields the two ids 1 and 5.
        assertEquals("[1, 5]", ((ElementList) getElementList.createResponse(new byte[] {5, 0, 0, 0x48, 0, 2, 0, 0, 6, 0, '#'})).getIds().toString());

        // the device has no temperature records yet
        TemperatureStatistics statistics = (TemperatureStatistics) new GetTemperatureStatistics(0).createResponse(
                new byte[] {(byte) 0xFE, 0, 0, 11, 0, 0, 0, 0x23});
        assertEquals(0, statistics.getRecords().size());
        assertTrue(statistics.toLog().contains("count: 0"));

        // All 35 bytes stay zero except bytes 0, 1 and 3; byte 3 carries zone 0's flags, so zone 0
        // reads as measured and zone 1, left zero, does not.
        byte[] statusFlags = new byte[35];
        statusFlags[0] = 12;
        statusFlags[1] = (byte) GetZoneProperties.Property.STATUS_FLAGS.value();
        statusFlags[3] = ZoneStatusFlags.TEMPERATURE_MEASURED;
        ZoneStatusFlags flags = (ZoneStatusFlags) new GetZoneStatusFlags().createResponse(statusFlags);
        assertTrue(flags.isTemperatureMeasured(0));
        assertFalse(flags.isTemperatureMeasured(1));
    }

    @Test
    public void constantsAndElementsAreTheSameAfterAParcel() {
        // Installs the PT32 module graph before any element or constant below is created or read
        // from a parcel.
        DependencyInjector.setGraph(ObjectGraph.create(new ThermostatPT32Module()));

        // Only the type is checked after the copy; -1 is passed as the second argument.
        assertEquals(Element.Type.PH_PT32_WIFI, throughParcel(new Element(Element.Type.PH_PT32_WIFI, -1), Element.CREATOR).type);

        // No value is set; valueToString writes yyyy-MM-dd and valueFromString parses it back to
        // the same instant.
        MaintenanceDateConstant date = new MaintenanceDateConstant("RX", null, true, true, true, null);
        assertEquals("2026-12-25", date.valueToString(new GregorianCalendar(2026, Calendar.DECEMBER, 25)));
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 25).getTime(), ((Calendar) date.valueFromString("2026-12-25")).getTime());
        // The value was never set, so the copy also holds null and still produces three get
        // commands.
        MaintenanceDateConstant unset = throughParcel(date, MaintenanceDateConstant.CREATOR);
        assertNull(unset.value);
        assertEquals(3, unset.toGetCommands().length);

        // The value stays null through the parcel; the '5' set afterwards is what the set command
        // carries.
        CharConstant number = throughParcel(new CharConstant("T0", null, true, true, false, null), CharConstant.CREATOR);
        assertNull(number.value);
        number.value = '5';
        assertEquals('5', ((SetConstant) number.toSetCommands()[0]).getValue());

        // The first byte of the first set command is 19 for this SERVICE password constant.
        PasswordConstant password = throughParcel(new PasswordConstant("PW", PasswordType.SERVICE, "1234", true, true, false, null), PasswordConstant.CREATOR);
        assertEquals(19, password.toSetCommands()[0].toArray()[0]);
    }

    /**
     * Writes object into a fresh Parcel and reads a new instance with creator, so the result holds
     * only what was parcelled.
     */
    private static <T extends Parcelable> T throughParcel(T object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static boolean asksForGroupAndName(UnitModel model, String version) {
        // Byte 5 of the element configuration request holds its flags; the result is true when the
        // group and name bit is set.
        byte flags = new GetElementConfigurationPH(Element.Type.PH_HD20, 0, model, version).toArray()[5];
        return (flags & GetElementConfigurationPH.SUPPORTS_GROUP_AND_NAME) != 0;
    }

    private static TemperatureProgram.Segment segment(int time, int temperature) {
        return new TemperatureProgram.Segment(time, temperature);
    }

    /**
     * Formats segments as time/temperature in list form, e.g. "[36/42, 48/40]", for one string
     * comparison per day.
     */
    private static String toString(List<TemperatureProgram.Segment> segments) {
        List<String> result = new ArrayList<>();
        for (TemperatureProgram.Segment segment : segments) {
            result.add(segment.time + "/" + segment.temperature);
        }
        return result.toString();
    }
}
