/*
 * Pairs a resolved activity with a mutable weight so a list of share targets can be sorted by that
 * weight.
 */
package com.mivorio.dev245803.app290233;

import android.content.pm.ResolveInfo;

/**
 * An activity that can take a share, with the weight ActivityRankUpdater gives it; higher weights sort first.
 */
final class RankedActivity implements Comparable<RankedActivity> {
    final ResolveInfo resolveInfo;
    float weight;

    RankedActivity(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    @Override
    public int compareTo(RankedActivity other) {
        // Example: this 2.0 and other 1.0 give 0x3F800000 minus 0x40000000, a negative result, so
        // this sorts first.
        return Float.floatToIntBits(other.weight) - Float.floatToIntBits(this.weight);
    }

    @Override
    public int hashCode() {
        return 31 + Float.floatToIntBits(this.weight);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only the weight, so two entries with the same weight are equal
        // whatever resolveInfo they hold.
        return obj instanceof RankedActivity && Float.floatToIntBits(this.weight) == Float.floatToIntBits(((RankedActivity) obj).weight);
    }
}
