/*
 * Static range checks on integer codes: 101 through 199, at least 200, and a remainder of one
 * modulo ten.
 */
package com.heytap.nearx.cloudconfig.bean

internal object CodeRanges {

    @JvmStatic
    fun isInformational(code: Int): Boolean {
        return code in 101..199
    }

    @JvmStatic
    fun isTwoHundredOrAbove(code: Int): Boolean {
        return code >= 200
    }

    @JvmStatic
    fun isEndingInOne(code: Int): Boolean {
        return code % 10 == 1
    }

}
