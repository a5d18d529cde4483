/*
 * Asks for the change count, tagged with the Reason it is sent for. The reason picks the type code
 * and priority but leaves the packet bytes unchanged. It is kept so that isSame, toLog and Parcel
 * round trips can tell otherwise identical requests apart. Replies matching ChangeCount.testData
 * become ChangeCount.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public class GetChangeCount extends Command {

    public static final Creator<GetChangeCount> CREATOR = new Creator<GetChangeCount>() {
        @Override
        public GetChangeCount createFromParcel(Parcel source) {
            return new GetChangeCount(source);
        }

        @Override
        public GetChangeCount[] newArray(int size) {
            return new GetChangeCount[size];
        }
    };

    public enum Reason {
        UPDATE,
        COLLISION_DETECTION,
        SYNCHRONIZATION
    }

    private Reason mReason;

    public GetChangeCount(Reason reason) {
        // COLLISION_DETECTION gets type 25 at HIGH priority, UPDATE gets 28 at LOW, and
        // SYNCHRONIZATION gets 44 at LOW. A null reason makes the switch throw
        // NullPointerException.
        switch (reason) {
            case COLLISION_DETECTION:
                type = 25;
                priority = Priority.HIGH;
                break;
            case UPDATE:
                type = 28;
                priority = Priority.LOW;
                break;
            case SYNCHRONIZATION:
                type = 44;
                priority = Priority.LOW;
                break;

        }
        this.data = new byte[] {
                0x06, 0x00, 0x00, // waiting, group
                0x00, 0x05, // type
                0x00, 0x02 // user
        };
        mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }

    @Override
    public Command createResponse(byte[] data) {
        return ChangeCount.testData(data) ? new ChangeCount(data) : super.createResponse(data);
    }

    @Override
    public boolean isSame(Command other) {
        // Two requests count as the same only when Command's check passes and their reasons match.
        return super.isSame(other) && mReason == ((GetChangeCount) other).mReason;
    }

    @Override
    public String toLog() {
        return toString() +
                " { reason: " + getReason() + " }";
    }

    private GetChangeCount(Parcel in) {
        super(in);
        // The reason is stored by enum name after Command's fields, the order writeToParcel uses,
        // so renaming a constant breaks reading parcels that hold the old name.
        mReason = Reason.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeString(mReason.name());
    }

}
