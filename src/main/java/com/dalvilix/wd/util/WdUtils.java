package com.dalvilix.wd.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class WdUtils {

    private static final Random RANDOM = new Random();

    /** Today as yyyyMMdd, the day part of per-day counter keys. */
    public static String getCurrentDay() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** One random draw that passes with probability rate (0 never, 1 always). */
    public static boolean rate(float rate) {
        return RANDOM.nextFloat() < rate;
    }
}
