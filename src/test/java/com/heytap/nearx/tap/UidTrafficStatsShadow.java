/*
 * Robolectric shadow for TrafficStats' per-uid byte counters; TrafficControllerTest sets its steps
 * between sampling rounds.
 */
package com.heytap.nearx.tap;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/** TrafficStats whose uid byte counts grow by a set step at each read. */
@Implements(TrafficStats.class)
public class UidTrafficStatsShadow extends ShadowTrafficStats {
    /**
     * Volatile so that steps written by the test thread are seen by the sampling threads that read
     * the counters.
     */
    static volatile long rxStep;
    static volatile long txStep;
    private static long rxBytes;
    private static long txBytes;

    @Implementation
    protected static synchronized long getUidRxBytes(int uid) {
        // The uid is ignored and the totals are shared and never reset, so only the difference
        // between two reads matters; with step 300 that difference is 300. synchronized keeps each
        // read-and-add whole.
        return rxBytes += rxStep;
    }

    @Implementation
    protected static synchronized long getUidTxBytes(int uid) {
        return txBytes += txStep;
    }
}
