/*
 * Stand-in for the Elektrobock PT32 WiFi room thermostat, for tests and for starting the app on
 * one machine. It is not the real device: it plays the device's side of the byte protocol that
 * the app's protocol library speaks (com.evtevia.elektrobockprotocol: commands/ and connection/),
 * over TCP on 127.0.0.1, and keeps a thermostat's state in memory: constants, the element (room
 * and set temperature, mode, program), nine week programs, the clock, holiday mode, the change
 * count and the temperature records. It checks the password, answers each request from that
 * state and stores what the app sets, so that a value set in the app is the value read back.
 *
 * Framing: each message is followed by the synchronization unit FD FE 0D 0A; the app sends one
 * request and waits for its answer.
 *
 * Run: java -cp target/classes device.ThermostatStandIn [port] [password]
 *      (or -Ddevice.port=4000 -Ddevice.password=0000; those are the defaults)
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThermostatStandIn implements Closeable {

    private static final byte[] SYNCHRONIZATION_UNIT = {(byte) 0xFD, (byte) 0xFE, 0x0D, 0x0A};
    private static final byte[] CONFIRM = {4, 'P', 0, 0, 0, 0, 0};
    private static final byte[] INVALID_PASSWORD = {4, 'P', 0x10, 'E', 'r', 'r', ' '};
    private static final byte[] AUTH_REQUEST = {4, (byte) 0xD6, 0, 0, 0, 0, 0};
    private static final byte[] ERROR = {(byte) 0xFF, 'E', 'r', 'r', 'o', 'r'};

    private static final int PROGRAMS_COUNT = 9;
    private static final int RECORD_INTERVAL = 2 * 60 * 1000;   // one temperature record every 2 min
    private static final int MAX_RECORDS = 5040;                // a week of records
    private static final int MODEL_PT32_WIFI = 0;
    private static final byte[] FIRMWARE_VERSION = {0, 1, 0, 7}; // read by the app as "01.07"

    /** One temperature record: time, set temperature in half degrees, room temperature. */
    public record Record(long time, int setTemperature, float roomTemperature) {}

    private final ServerSocket mServer;
    private final Thread mAcceptThread;
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, byte[]>> mRequests = new CopyOnWriteArrayList<>();

    // the thermostat's state
    private final byte[][] mPasswords = new byte[2][];          // access, service
    private final Map<String, Integer> mConstants = new LinkedHashMap<>();
    private final byte[][] mPrograms = new byte[PROGRAMS_COUNT][84]; // 7 days x 6 segments x (time, temperature)
    private final List<Record> mRecords = new ArrayList<>();
    private long mChangeCount = 1;
    private long mClockOffset;
    private boolean mClockSet;
    private float mRoomTemperature;
    private int mProgram;
    private boolean mAuto = true;
    private int mTemperature = 42;      // half degrees, 0: off
    private long mTemperatureSetAt;     // in auto mode the program takes over at its next segment
    private long mHolidayEnd;           // 0: no holiday
    private int mHolidayTemperature = 30;

    public static ThermostatStandIn start(int port, String password) throws IOException {
        ThermostatStandIn device = new ThermostatStandIn(
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), password);
        device.mAcceptThread.start();
        return device;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("device.port", 4000);
        String password = args.length > 1 ? args[1] : System.getProperty("device.password", "0000");
        ThermostatStandIn device = start(port, password);
        System.out.println("device: PT32 WiFi stand-in listening on 127.0.0.1:" + device.getPort());
        device.mAcceptThread.join();
    }

    private ThermostatStandIn(ServerSocket server, String password) {
        mServer = server;
        mPasswords[0] = pad(password);
        mPasswords[1] = pad(password);
        long now = now();
        Calendar maintenance = Calendar.getInstance();
        maintenance.add(Calendar.YEAR, 1);
        byte[] address = server.getInetAddress().getAddress();
        // values as the app's constants encode them: temperatures in half degrees, 'A'/'N' for yes/no
        put("MI", 10); put("MX", 70); put("HM", 3); put("HS", 5); put("PI", 10); put("PM", 2);
        put("PP", 10); put("PZ", 0);
        put("RD", maintenance.get(Calendar.DAY_OF_MONTH)); put("RM", maintenance.get(Calendar.MONTH));
        put("RR", maintenance.get(Calendar.YEAR) - 2000);
        put("JA", 'A'); put("DR", 'D'); put("LR", 'N'); put("LS", 'N'); put("TK", 'N'); put("KT", 100);
        put("LK", 'N');
        for (int i = 0; i < 4; i++) {
            put("L" + i, '0'); put("H" + i, '-');
            put("I" + i, address[i] & 0xFF); put("M" + i, i == 0 ? 255 : 0); put("B" + i, 0);
        }
        // programs: work days 6:00 21 C, 8:00 18 C, 11:30 20 C, 13:00 18 C, 16:00 21 C, 22:00 17 C;
        // weekend 7:00 21 C and 23:00 17 C
        int[] workDay = {36, 42, 48, 36, 69, 40, 78, 36, 96, 42, 132, 34};
        int[] weekend = {42, 42, 60, 42, 72, 42, 90, 42, 108, 42, 138, 34};
        for (byte[] program : mPrograms) {
            for (int day = 0; day < 7; day++) {
                int[] segments = day < 5 ? workDay : weekend;
                for (int k = 0; k < 12; k += 2) {
                    program[day * 12 + k] = (byte) (((segments[k] / 6) << 3) | (segments[k] % 6));
                    program[day * 12 + k + 1] = (byte) segments[k + 1];
                }
            }
        }
        // three days of records: the room follows the program's temperature with some delay
        Random random = new Random(32);
        double room = 19.0;
        long end = now - now % RECORD_INTERVAL;
        for (long time = end - 3L * 24 * 60 * 60 * 1000; time <= end; time += RECORD_INTERVAL) {
            int set = (int) programAt(mProgram, time)[1];
            room += (set / 2.0 - room) * 0.03 + (random.nextDouble() - 0.5) * 0.06;
            mRecords.add(new Record(time, set, Math.round(room * 10) / 10f));
        }
        mRoomTemperature = mRecords.get(mRecords.size() - 1).roomTemperature();
        mTemperatureSetAt = now;
        mAcceptThread = new Thread(this::accept, "device-accept");
        mAcceptThread.setDaemon(true);
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public synchronized void setRoomTemperature(float temperature) {
        mRoomTemperature = temperature;
    }

    /** Set temperature of the element now, in half degrees (0: off). */
    public synchronized int getSetTemperature() {
        return elementTemperature(now());
    }

    public synchronized Integer getConstant(String id) {
        return mConstants.get(key(id.charAt(0), id.charAt(1)));
    }

    /** Segment of a program's day (0: Monday) as kept: {start in 10 minute steps, temperature in half degrees}. */
    public synchronized int[] getProgramSegment(int id, int day, int index) {
        int code = mPrograms[id][day * 12 + index * 2] & 0xFF;  // hours << 3 | tens of minutes
        return new int[] {(code >> 3) * 6 + (code & 0x07), mPrograms[id][day * 12 + index * 2 + 1] & 0xFF};
    }

    /** A change made on the thermostat itself (its keys): counts as a change like one from the app. */
    public synchronized void setConstant(String id, int value) {
        changed(!Integer.valueOf(value).equals(mConstants.put(key(id.charAt(0), id.charAt(1)), value)));
    }

    /** The temperature records held now, oldest first. */
    public synchronized List<Record> getRecords() {
        return new ArrayList<>(mRecords);
    }

    /** A record that the thermostat holds besides those it takes every 2 minutes (e.g. from a wrong clock). */
    public synchronized void addRecord(long time, int setTemperature, float roomTemperature) {
        mRecords.add(new Record(time, setTemperature, roomTemperature));
        mRecords.sort((a, b) -> Long.compare(a.time(), b.time()));
    }

    /** The requests received so far that the app's command of that name makes, in order. */
    public List<byte[]> getRequests(String name) {
        List<byte[]> requests = new ArrayList<>();
        for (Map.Entry<String, byte[]> request : mRequests) {
            if (request.getKey().equals(name)) {
                requests.add(request.getValue());
            }
        }
        return requests;
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        for (Socket client : mClients) {
            client.close();
        }
    }

    private void accept() {
        while (!mServer.isClosed()) {
            try {
                Socket client = mServer.accept();
                mClients.add(client);
                Thread thread = new Thread(() -> serve(client), "device-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // server socket closed
            }
        }
    }

    private void serve(Socket client) {
        System.out.println("device: connected " + client.getRemoteSocketAddress());
        boolean authenticated = false;
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) > 0) {
                received.write(chunk, 0, count);
                byte[] buffer = received.toByteArray();
                int start = 0;
                int index;
                while ((index = indexOf(buffer, SYNCHRONIZATION_UNIT, start)) >= 0) {
                    byte[] request = Arrays.copyOfRange(buffer, start, index);
                    start = index + SYNCHRONIZATION_UNIT.length;
                    if (request.length == 0) {
                        continue;
                    }
                    String name = name(request);
                    mRequests.add(Map.entry(name, request));
                    byte[] answer;
                    if (name.equals("Authenticate")) {
                        authenticated = isPassword(request);
                        answer = authenticated ? CONFIRM : INVALID_PASSWORD;
                    } else if (!authenticated) {
                        answer = AUTH_REQUEST;
                    } else {
                        answer = answer(name, request);
                        authenticated = !name.equals("Disconnect");
                    }
                    boolean secret = name.equals("Authenticate") || name.equals("SetPassword");
                    System.out.println("device: " + name + " " + hex(secret ? Arrays.copyOf(request, 1) : request) + " -> " + hex(answer));
                    out.write(join(answer, SYNCHRONIZATION_UNIT));
                    out.flush();
                }
                received.reset();
                received.write(buffer, start, buffer.length - start);
            }
        } catch (IOException e) {
            System.out.println("device: " + e.getMessage());
        }
        mClients.remove(client);
        System.out.println("device: disconnected");
    }

    /** Names the request after the app's command class that makes these bytes. */
    private static String name(byte[] r) {
        int first = r[0] & 0xFF;
        if (r.length == 87 && r[2] == 0x23) return "SetProgram";
        if (first == 0xFE && r.length == 5 && r[1] == 4) return "GetTemperatureStatisticsCount";
        if (first == 0xFE && r.length == 6 && r[1] == 5) return "GetTemperatureStatistics";
        if (r.length != 7) return "Unknown";
        if (first == 0x06 && r[4] == 5) {
            switch (r[6]) {
                case 0x00: return "SetModes";
                case 0x02: return "GetChangeCount";
                case 0x03: return "GetHardwareInfo";
                case 0x07: return "GetHolidayMode";
                case 0x08: return "GetHeatingElement";
                case 0x0D: return "SaveChangeCount";
                case 0x18: return "Disconnect";
                default: return "Unknown";
            }
        }
        if (first == 0x06 && r[4] == 2) return "GetElementConfiguration";
        if (first == 0x06 && r[4] == 3) return "GetProgram";
        if (first == 0x06 && r[4] == 6) return "GetConstant";
        switch (first) {
            case 0x01: return "SetTime";
            case 0x02: return "SetElement";
            case 0x03: return "NoData";
            case 0x09: return "SetConstant";
            case 0x0E: return "SetHolidayMode";
            case 0x10: case 0x12: return "Authenticate";
            case 0x11: case 0x13: return "SetPassword";
            default: return "Unknown";
        }
    }

    private synchronized byte[] answer(String name, byte[] r) {
        long now = now();
        switch (name) {
            case "NoData":
                // asks for the time until the app has set it
                return mClockSet ? bytes(4, 'Z', FIRMWARE_VERSION[0], FIRMWARE_VERSION[1], FIRMWARE_VERSION[2], FIRMWARE_VERSION[3], 1)
                        : bytes(4, 'C', ' ', ' ', ' ', ' ', ' ');
            case "SetModes":
            case "Disconnect":
                return CONFIRM;
            case "SetTime": {
                // the clock runs on from the minute that the app sends, with the host's seconds
                long time = new GregorianCalendar(2000 + (r[1] & 0xFF), r[2], r[3], r[4], r[5]).getTimeInMillis();
                long host = System.currentTimeMillis();
                mClockOffset = time - (host - host % 60_000);
                mClockSet = true;
                return CONFIRM;
            }
            case "GetChangeCount":
                return bytes(5, (int) (mChangeCount >> 24), (int) (mChangeCount >> 16), (int) (mChangeCount >> 8), (int) mChangeCount, 0, 0);
            case "SaveChangeCount":
                mChangeCount++;
                return CONFIRM;
            case "GetHardwareInfo":
                return bytes(5, 3, FIRMWARE_VERSION[0], FIRMWARE_VERSION[1], FIRMWARE_VERSION[2], FIRMWARE_VERSION[3], MODEL_PT32_WIFI, 0x02);
            case "GetHeatingElement":
                return bytes(5, 8, 0, 1, 0x54, 0, 0);
            case "GetElementConfiguration": {
                int temperature = elementTemperature(now);
                int room = Math.round(Math.abs(mRoomTemperature) * 10);
                int flags = (mAuto ? 0x01 : 0) | (mHolidayEnd > now ? 0x02 : 0) | 0x04 | (mRoomTemperature < 0 ? 0x80 : 0);
                int state = (temperature == 0 ? 0x04 : 0) | (mRoomTemperature * 2 < setTemperature(now) ? 0x40 : 0);
                return bytes(5, room / 10, 0, room % 10, mProgram + 1, flags, temperature, state);
            }
            case "SetElement": {
                int program = (r[4] & 0xFF) - 1;
                boolean auto = (r[5] & 0x03) != 0;
                int temperature = r[6] & 0xFF;
                if (program < 0 || program >= PROGRAMS_COUNT) return ERROR;
                changed(program != mProgram || auto != mAuto || temperature != elementTemperature(now));
                mProgram = program;
                mAuto = auto;
                mTemperature = temperature;
                mTemperatureSetAt = now;
                return CONFIRM;
            }
            case "GetProgram": {
                int id = (r[5] & 0xFF) - 1;
                if (id < 0 || id >= PROGRAMS_COUNT) return ERROR;
                return join(bytes(5, id + 1, 0x23), mPrograms[id]);
            }
            case "SetProgram": {
                int id = (r[1] & 0xFF) - 1;
                if (id < 0 || id >= PROGRAMS_COUNT) return ERROR;
                byte[] days = Arrays.copyOfRange(r, 3, 87);
                changed(!Arrays.equals(days, mPrograms[id]));
                mPrograms[id] = days;
                return CONFIRM;
            }
            case "GetConstant": {
                Integer value = mConstants.get(key(r[3], r[5]));
                return value == null ? ERROR : bytes(5, 6, r[3], r[5], '#', value);
            }
            case "SetConstant": {
                String key = key(r[1], r[2]);
                if (!mConstants.containsKey(key)) return ERROR;
                changed(mConstants.put(key, r[3] & 0xFF) != (r[3] & 0xFF));
                return CONFIRM;
            }
            case "GetHolidayMode": {
                if (mHolidayEnd <= now) {
                    return bytes(5, 0x80, 0, 0, 0, 0, mHolidayTemperature, 0);
                }
                Calendar end = calendar(mHolidayEnd);
                return bytes(5, end.get(Calendar.YEAR) - 2000, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH),
                        end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), mHolidayTemperature, 0);
            }
            case "SetHolidayMode": {
                long end = new GregorianCalendar(2000 + (r[1] & 0xFF), r[2], r[3], r[4], r[5]).getTimeInMillis();
                end = end > now ? end : 0;
                changed(end != mHolidayEnd || (r[6] & 0xFF) != mHolidayTemperature);
                mHolidayEnd = end;
                mHolidayTemperature = r[6] & 0xFF;
                return CONFIRM;
            }
            case "SetPassword":
                mPasswords[r[0] == 0x13 ? 1 : 0] = Arrays.copyOfRange(r, 1, 7);
                return CONFIRM;
            case "GetTemperatureStatisticsCount": {
                addRecords(now);
                int stored = mRecords.size() << 3;
                int available = (MAX_RECORDS - mRecords.size()) << 3;
                return bytes(0xFE, 0, 0, 12 + 3, stored >> 16, stored >> 8, stored, 0x23, available >> 16, available >> 8, available, 0x23);
            }
            case "GetTemperatureStatistics": {
                addRecords(now);
                int count = Math.min(((r[3] & 0xFF) << 16) | ((r[4] & 0xFF) << 8) | (r[5] & 0xFF), mRecords.size());
                int length = 8 * count + 12;
                int stored = mRecords.size() << 3;
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                answer.writeBytes(bytes(0xFE, length >> 16, length >> 8, length, stored >> 16, stored >> 8, stored, 0x23));
                for (Record record : mRecords.subList(mRecords.size() - count, mRecords.size())) {
                    Calendar time = calendar(record.time());
                    int room = Math.round(Math.abs(record.roomTemperature()) * 10);
                    answer.writeBytes(bytes(time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.MONTH), time.get(Calendar.YEAR) - 2000,
                            time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), record.setTemperature(),
                            room / 10 | (record.roomTemperature() < 0 ? 0x80 : 0), room % 10));
                }
                answer.write(0x23);
                return answer.toByteArray();
            }
            default:
                return ERROR;
        }
    }

    /** Authenticate: 0x10 with the access password or 0x12 with the service one, padded with spaces. */
    private synchronized boolean isPassword(byte[] r) {
        return Arrays.equals(Arrays.copyOfRange(r, 1, 7), mPasswords[r[0] == 0x12 ? 1 : 0]);
    }

    private void changed(boolean changed) {
        if (changed) {
            mChangeCount++;
        }
    }

    /** The element's set temperature at the time: in auto mode, the program's from its next segment on. */
    private int elementTemperature(long time) {
        if (mAuto && mTemperature != 0) {
            long[] segment = programAt(mProgram, time);
            if (segment[0] > mTemperatureSetAt) {
                return (int) segment[1];
            }
        }
        return mTemperature;
    }

    /** The temperature the thermostat regulates to: the holiday temperature during a holiday. */
    private int setTemperature(long time) {
        return mHolidayEnd > time && mTemperature != 0 ? mHolidayTemperature : elementTemperature(time);
    }

    /** The program's segment at the time: {its start time, temperature}. Day 0 is Monday. */
    private long[] programAt(int id, long time) {
        Calendar day = calendar(time);
        int minutes = day.get(Calendar.HOUR_OF_DAY) * 60 + day.get(Calendar.MINUTE);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int back = 0; back < 8; back++) {
            int weekDay = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int best = -1;
            int temperature = 0;
            for (int k = 0; k < 12; k += 2) {
                int code = mPrograms[id][weekDay * 12 + k] & 0xFF;  // time in 10 min: hours << 3 | tens of minutes
                int start = ((code >> 3) * 6 + (code & 0x07)) * 10;
                if (start <= minutes && start >= best) {
                    best = start;
                    temperature = mPrograms[id][weekDay * 12 + k + 1] & 0xFF;
                }
            }
            if (best >= 0) {
                return new long[] {day.getTimeInMillis() + best * 60_000L, temperature};
            }
            day.add(Calendar.DAY_OF_MONTH, -1);
            minutes = 24 * 60;
        }
        return new long[] {0, 40};
    }

    /** Records the room every 2 minutes since the last record. */
    private void addRecords(long now) {
        long last = mRecords.get(mRecords.size() - 1).time();
        for (long time = last + RECORD_INTERVAL; time <= now; time += RECORD_INTERVAL) {
            mRecords.add(new Record(time, setTemperature(time), mRoomTemperature));
        }
        while (mRecords.size() > MAX_RECORDS) {
            mRecords.remove(0);
        }
    }

    private long now() {
        return System.currentTimeMillis() + mClockOffset;
    }

    private void put(String id, int value) {
        mConstants.put(key(id.charAt(0), id.charAt(1)), value);
    }

    /** Constant key as the app sends it: a letter, then a letter or a number ("L0" is 'L', 0). */
    private static String key(int first, int second) {
        return "" + (char) first + (char) (second >= '0' && second <= '9' ? second - '0' : second);
    }

    private static Calendar calendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    private static byte[] pad(String password) {
        byte[] padded = {' ', ' ', ' ', ' ', ' ', ' '};
        byte[] bytes = password.getBytes();
        System.arraycopy(bytes, 0, padded, 0, Math.min(bytes.length, 6));
        return padded;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] join(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    private static int indexOf(byte[] buffer, byte[] pattern, int from) {
        for (int i = from; i <= buffer.length - pattern.length; i++) {
            if (Arrays.equals(buffer, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < bytes.length && i < 24; i++) {
            builder.append(i > 0 ? " " : "").append(String.format("%02X", bytes[i]));
        }
        return builder.append(bytes.length > 24 ? " ... " + bytes.length + " bytes)" : ")").toString();
    }
}
