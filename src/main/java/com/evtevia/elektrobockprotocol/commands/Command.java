package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.utils.ICallback;
import com.evtevia.utils.ILoggable;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;

/**
 * Base class for all commands between application and gas boiler
 * 
 */
public abstract class Command implements Parcelable, ILoggable {

    private static final String TAG = Command.class.getName();

    public static final Parcelable.Creator<Command> CREATOR = new Parcelable.Creator<Command>() {

        @Override
        public Command createFromParcel(Parcel src) {
            // The base type is abstract, so this creator yields null. Each subclass supplies its
            // own CREATOR.
            return null;
        }

        @Override
        public Command[] newArray(int size) {
            return new Command[size];
        }
    };

    /* Command data */
    public byte[] data;
    /* Attempt counter when auto retry feature sends commands repeatedly */
    public int attempt;
    /* Callback executed when command completes */
    public ICallback<Command> onResponse;
    /* Priority determines send order to connection */
    public Priority priority;
    /* Bitmap describing properties of commands type */
    public int type;
    /* Sequence number in which the command was sent */
    public int sequence;

    /**
     * 
     * @param data
     * @return Command created from data or null if type unknown
     */
    public static Command createCommand(byte[] data) {
        Log.v(TAG, "createCommand(): data: (" + ByteArrayUtils.toString(data) + ")");

        // Tests run in this order and the first match wins, so an earlier, looser test hides later
        // ones. Returns null when none match.
        return Error.testData(data) ? new Error(data)
            : FullUpdate.testData(data) ? new FullUpdate(data)
                    : TurnOnTimeIncrementalUpdate.testData(data) ? new TurnOnTimeIncrementalUpdate(data)
                            : FirmwareIncrementalUpdate.testData(data) ? new FirmwareIncrementalUpdate(data)
                                    : AuthRequest.testData(data) ? new AuthRequest(data)
                                            : SendTime.testData(data) ? new SendTime(data)
                                                    : SlaveCount.testData(data) ? new SlaveCount(data)
                                                            : AuthRequestPT41.testData(data) ? new AuthRequestPT41(
                                                                    data)
                                                                    : ZoneCurrentTemperatures.testData(data) ? new ZoneCurrentTemperatures(
                                                                            data) : ZoneStatusFlags.testData(data) ? 
                                                                                    new ZoneStatusFlags(data) : null;
    }

    public Command() {
        this(Type.DEFAULT, Priority.NORMAL, null);
    }

    public Command(int type) {
        this(type, Priority.NORMAL, null);
    }
    
    public Command(int type, ICallback<Command> onResponse) {
        this(type, Priority.NORMAL, onResponse);
    }

    /**
     * 
     * @param type
     *            Command type
     * @param priority
     *            Priority determines index in commands queue
     */
    public Command(int type, Priority priority) {
        this(type, priority, null);
    }

    /**
     * 
     * @param type
     *            Command type describes properties of command
     * @param priority
     *            Priority determines position in commands queue
     * @param onResponse
     *            Callback executed on response
     */
    public Command(int type, Priority priority, ICallback<Command> onResponse) {
        this.type = type;
        this.priority = priority;
        this.onResponse = onResponse;
        // A new command starts with zero attempts. sequence stays 0 until it is set.
        this.attempt = 0;
    }
    
    /**
     * 
     * @param data
     * @return Response command created from data or null if data is not accepted as a response
     */
    public Command createResponse(byte[] data) {
        return null;
    }

    /**
     * @param commandType Type of command which property is checked
     * @return true if property is set in current command
     */
    public boolean isType(int commandType) {
        // True if any bit of commandType is set, e.g. type 28 checked against READ | CONTROL gives
        // true through the CONTROL bit.
        return (type & commandType) != 0;
    }
    
    /**
     * 
     * @param other
     * @return true if two commands have same properties and content
     */
    public boolean isSame(Command other) {
        // Compares class only, and subclasses add content checks. A null other throws
        // NullPointerException.
        return other.getClass() == this.getClass();
    }
    
    /**
     * 
     * @return Size of generated data
     */
    public int size() {
        return data.length;
    }

    public byte[] toArray() {
        // Returns the internal array, not a copy, so changes to it alter the command.
        return data;
    }

    @Override
    public String toLog() {
        return toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // Write order must match the Parcel constructor below field for field.
        dst.writeInt(type);
        dst.writeInt(attempt);
        dst.writeString(priority.name());
        // Length goes first so the reader can size the array before readByteArray.
        dst.writeInt(data.length);
        dst.writeByteArray(data);
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append(" (").append(ByteArrayUtils.toString(data)).append(")");

        return builder.toString();
    }
    
    protected Command(Parcel src) {
        type = src.readInt();
        attempt = src.readInt();
        // valueOf throws if the stored name is not a Priority constant.
        priority = Priority.valueOf(src.readString());
        int size = src.readInt();
        data = new byte[size];
        src.readByteArray(data);
    }
    
    protected int getByte(int index) {
        // Masks to 0..255, e.g. byte -1 reads as 255.
        return data[index]&0xff;
    }
    
    protected void setByte(int value, int index) {
        data[index] = (byte)(value&0xff);
    }
    
    /**
     * 
     * @param index Index of read byte
     * @param mask Bit mask for byte value
     * @return Masked byte value
     */
    protected int getByte(int index, int mask) {
        return getByte(index, mask, 0);
    }
    
    /**
     * 
     * @param index Index of read byte
     * @param mask Bit mask for byte value
     * @param offset Right shift offset applied to masked byte value 
     * @return Masked and shifted byte value
     */
    protected int getByte(int index, int mask, int offset) {
        // The mask selects the field before the shift, e.g. mask 0x30 with offset 4 on 0x25 gives
        // 2.
        return (data[index]&mask) >> offset;
    }
    
    /**
     * Read two byte unsigned value
     * 
     * @param highIndex Index of high byte
     * @param lowIndex Index of low byte
     * @return Short value
     */
    protected int getShort(int highIndex, int lowIndex) {
        // Example: high byte 0x01 and low byte 0x02 give 258.
        return ((data[highIndex]&0xff) << 8) + (data[lowIndex]&0xff);
    }

    /**
     * Read three byte unsigned value
     * 
     * @param highestIndex
     * @param middleIndex
     * @param lowestIndex
     * @return Integer value
     */
    protected int getUnsignedInt(int highestIndex, int middleIndex, int lowestIndex) {
        // Result fits in 24 bits, at most 16777215.
        return ((data[highestIndex]&0xff) << 16) + ((data[middleIndex]&0xff) << 8) + (data[lowestIndex]&0xff);
    }
    
    /**
     * Read four byte unsigned value
     * Ignore sign in highest byte value
     * 
     * @param highestIndex
     * @param highIndex
     * @param lowIndex
     * @param lowestIndex
     * @return Long value
     */
    protected long getUnsignedInt(int highestIndex, int highIndex, int lowIndex, int lowestIndex) {
        // The long masks keep the arithmetic in long, so a highest byte of 0x80 or more stays
        // positive instead of turning negative as an int.
        return ((data[highestIndex]&0xffl) << 24) + ((data[highIndex]&0xffl) << 16) + ((data[lowIndex]&0xffl) << 8) +
                (data[lowestIndex]&0xffl);
    }
    
    protected boolean hasFlag(int index, int flag) {
        return (data[index]&flag) != 0;
    }

    /**
     * Type flags for command
     * 
     */
    public static class Type {

        public static final int NONE = 0;
        /* Command holds data read from gas boiler memory */
        public static final int READ = 1;
        /* Command holds data written to gas boiler memory */
        public static final int WRITE = 2;
        /* Command must be always sent before data is written */
        public static final int CONTROL = 4;
        /* Command will be sent on response callback */
        public static final int UPDATE = 8;
        /* Command will be sent perpetually */
        public static final int REPEAT = 0x10;
        /* Command will always succeed, otherwise connection should restart */
        public static final int REQUIRED = 0x20;
        /* Default command type */
        public static final int DEFAULT = READ;
    }

    /**
     * Command priorities, multiple commands with same priority will be sent in order they were created
     * 
     */
    public static enum Priority {

        AUTHENTICATION(0), RETRY(1), HIGH(3), NORMAL(5), LOW(7), LOWER(9), LOWEST(10);

        private int mValue;

        Priority(int value) {
            mValue = value;
        }

        /**
         * Compare First by priority, then creating order
         * 
         */
        public static class Comparator implements java.util.Comparator<Command> {

            @Override
            public int compare(Command lhs, Command rhs) {

                // A lower mValue sorts first, so AUTHENTICATION (0) precedes all others.
                int result = Integer.valueOf(lhs.priority.mValue).compareTo(Integer.valueOf(rhs.priority.mValue));
                if (result == 0) {
                    // Ties are broken by sequence, so commands of equal priority keep their send
                    // order.
                    result = Integer.valueOf(lhs.sequence).compareTo(Integer.valueOf(rhs.sequence));
                }

                return result;
            }
        }

    }
}
