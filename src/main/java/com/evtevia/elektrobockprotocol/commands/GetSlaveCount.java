/*
 * Builds a NoData-based request whose flags and priority depend on why it is sent, with a fixed
 * seven-byte payload set last. Replies are tried as AuthRequestPT41 first, then as SlaveCount;
 * only a NO_DATA request lets NoData parse anything else, so for the other reasons an unmatched
 * reply yields null. The reason is parcelled by name after the NoData state.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.OddEvenModePH;

/**
 * Requests {@link SlaveCount} command.
 */
public class GetSlaveCount extends NoData {
    private Reason mReason;

    public enum Reason {
        INITIALIZATION,
        NO_DATA,
        GET_SLAVE_COUNT
    }

    public GetSlaveCount(Reason reason) {
        super(OddEvenModePH.DEFAULT, false, 0);
        mReason = reason;

        type |= 0x19;
        // INITIALIZATION also marks the command Type.REQUIRED and gets authentication priority;
        // NO_DATA runs at lower priority and GET_SLAVE_COUNT at normal.
        switch (mReason) {
        case INITIALIZATION:
            type |= Type.REQUIRED;
            priority = Priority.AUTHENTICATION;
            break;

        case NO_DATA:
            priority = Priority.LOWER;
            break;

        case GET_SLAVE_COUNT:
            priority = Priority.NORMAL;
            break;
        }
        // Set after the base constructor, so it replaces any payload NoData assigned.
        data = new byte[] { 10, 0, 75, 79, 78, 69, 75 };
    }

    public Command createResponse(byte[] data) {
        Command command = null;
        if (AuthRequestPT41.testData(data)) {
            command = new AuthRequestPT41(data);
        } else if (SlaveCount.testData(data)) {
            command = new SlaveCount(data);
        } else {
            // For example, a GET_SLAVE_COUNT request given a reply that neither check accepts
            // returns null here.
            switch (mReason) {
                case NO_DATA:
                    command = super.createResponse(data);
                    break;
            }
        }
        return command;
    }
    
    public String toLog() {
        return toString() + " { reason: " + mReason + " }";
    }

    public static final Parcelable.Creator<GetSlaveCount> CREATOR = new Parcelable.Creator<GetSlaveCount>() {
        public GetSlaveCount createFromParcel(Parcel source) {
            return new GetSlaveCount(source);
        }

        public GetSlaveCount[] newArray(int size) {
            return new GetSlaveCount[size];
        }
    };

    protected GetSlaveCount(Parcel source) {
        super(source);
        // Reads the reason after NoData's state, matching the order in writeToParcel.
        mReason = Reason.valueOf(source.readString());
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeString(mReason.name());
    }

}
