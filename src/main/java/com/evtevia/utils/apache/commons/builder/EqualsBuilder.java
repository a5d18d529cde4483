package com.evtevia.utils.apache.commons.builder;

import java.util.Objects;

/**
 * Builds equals() from field pairs: primitive fields are boxed and compared with their equals().
 */
public class EqualsBuilder implements Builder<Boolean> {

    private boolean mIsEquals = true;

    public EqualsBuilder append(Object lhs, Object rhs) {
        mIsEquals = mIsEquals && Objects.equals(lhs, rhs);
        return this;
    }

    public boolean isEquals() {
        return mIsEquals;
    }

    @Override
    public Boolean build() {
        return isEquals();
    }
}
