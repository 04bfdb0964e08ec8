/*
 * Per-key throttle: mark records when a key last fired, setInterval sets its minimum gap in
 * milliseconds, and isIntervalElapsed compares the two. Concurrent maps allow calls from several
 * threads.
 */
package com.ixtavio.mobad.model.util;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThrottleTimer {
    private Map<String, Long> timestamps = new ConcurrentHashMap<>();
    private Map<String, Integer> intervals = new ConcurrentHashMap<>();

    public void mark(String key) {
        timestamps.put(key, SystemClock.elapsedRealtime());
    }

    public void setInterval(String key, int interval) {
        intervals.put(key, interval);
    }

    public boolean isIntervalElapsed(String key) {
        long curTime = SystemClock.elapsedRealtime();
        Long lastTime = timestamps.get(key);
        // A never-marked key counts as time 0, so it passes unless its interval exceeds device
        // uptime.
        if (lastTime == null) {
            lastTime = 0l;
        }
        Integer interval = intervals.get(key);
        if (interval == null) {
            interval = 0;
        }
        // Example: marked at 10000 with interval 3000, this returns true from 13000 on. A key with
        // no interval always passes.
        return curTime >= lastTime + interval;
    }
}
