/*
 * Immutable value that pairs a component name with a time and a float weight, with field-by-field
 * equality, a matching hash and a debug string. The string constructor goes through
 * ComponentName.unflattenFromString, so a string it cannot parse leaves activity null, and both
 * equals and hashCode accept that.
 */
package com.mivorio.dev245803.app290233;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight {
    public final ComponentName activity;
    public final long time;
    public final float weight;

    public ActivityTimeWeight(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    public ActivityTimeWeight(String activity, long time, float weight) {
        this(ComponentName.unflattenFromString(activity), time, weight);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        ActivityTimeWeight other = (ActivityTimeWeight) obj;
        if (activity == null) {
            if (other.activity != null)
                return false;
        } else if (!activity.equals(other.activity))
            return false;

        if (time != other.time)
            return false;

        // Weights compare by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ, which
        // keeps equals consistent with hashCode.
        return Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public final int hashCode() {
        int result = 31 + (activity == null ? 0 : activity.hashCode());
        // Folds the 64-bit time into an int by XORing its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (time ^ time >>> 32);
        return 31 * result + Float.floatToIntBits(weight);
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        b.append("; activity:").append(activity);
        b.append("; time:").append(time);
        // new BigDecimal(weight) prints the exact binary value of the float, so 0.1f shows as
        // 0.100000001490116119384765625.
        b.append("; weight:").append(new BigDecimal(weight));
        b.append("]");

        return b.toString();
    }
}
