/*
 * Caps an editable text at mMax bytes by its UTF-8 encoded length, not its character count. Each
 * edit is checked by adding the bytes of the incoming text to the bytes of the existing text that
 * the edit keeps; the incoming text is then accepted, cut short, or dropped.
 */
package com.evtevia.utils.widget;

import android.text.InputFilter;
import android.text.Spanned;

public class ByteLengthFilter implements InputFilter {

    private final int mMax;

    public ByteLengthFilter(int max) {
        mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        //count total bytes number for source to be inserted
        int srcBytesCount = 0;
        // A char below 0x80 counts 1 byte, below 0x800 counts 2, and any other counts 3. A
        // surrogate pair counts 4 in total, all charged to the high half, so the low half adds 0.
        for(int i = start; i < end; i++) {
            char c = source.charAt(i);

            if(c < 0x80) {
                srcBytesCount++;
            } else if(c < 0x800) {
                srcBytesCount += 2;
            } else {
                srcBytesCount += Character.isHighSurrogate(c) ? 4 : Character.isLowSurrogate(c) ? 0 : 3;
            }
        }

        //count total bytes number for dest string
        int dstBytesCount = 0;
        int length = dest.length();
        for(int i = 0; i < length; i++) {
            //do not count characters that we are going to remove
            if(i < dstart || i >= dend) {
                char c = dest.charAt(i);

                if(c < 0x80) {
                    dstBytesCount++;
                } else if(c < 0x800) {
                    dstBytesCount += 2;
                } else {
                    dstBytesCount += Character.isHighSurrogate(c) ? 4 : Character.isLowSurrogate(c) ? 0 : 3;
                }
            }
        }

        int result = mMax - dstBytesCount;
        // If the kept text already uses the whole budget, returning "" inserts nothing.
        if(result <= 0) {
            return "";
        } else if(result < srcBytesCount) {
            // The loop stops at the first char that overdraws the budget and keeps only the chars
            // before it. With max 5, kept text "abc" and source "é!", the budget is 2. 'é' brings
            // it to 0, and '!' brings it to -1, so only "é" is inserted.
            int i = start;
            for(; i < end; i++) {
                char c = source.charAt(i);

                if(c < 0x80) {
                    result--;
                } else if(c < 0x800) {
                    result -= 2;
                } else {
                    result -= Character.isHighSurrogate(c) ? 4 : Character.isLowSurrogate(c) ? 0 : 3;
                }

                if(result < 0) {
                    break;
                }
            }

            return source.subSequence(start, i);
        }

        // A null result tells the framework to insert the source unchanged.
        return null;
    }

    public int getMax() {
        return mMax;
    }

}
