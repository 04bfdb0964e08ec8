package com.heytap.nearx.taphttp.statitics

import android.content.Context

/**
 * The upload rate rule: at most [dailyLimit] uploads a day (UTC), counted in shared preferences so
 * the count outlives the process.
 */
class StatRateHelper(context: Context, private val dailyLimit: Int = DAILY_LIMIT) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun today() = System.currentTimeMillis() / DAY_MILLIS

    private fun countToday(): Int = if (prefs.getLong(KEY_DAY, -1) == today()) prefs.getInt(KEY_COUNT, 0) else 0

    fun canUpload(): Boolean = countToday() < dailyLimit

    /** Counts one upload. */
    @Synchronized
    fun save() {
        prefs.edit().putLong(KEY_DAY, today()).putInt(KEY_COUNT, countToday() + 1).apply()
    }

    companion object {
        const val DAILY_LIMIT = 1000
        private const val PREFS = "heytap_stat_rate"
        private const val KEY_DAY = "day"
        private const val KEY_COUNT = "count"
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}
