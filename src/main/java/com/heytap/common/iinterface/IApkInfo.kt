package com.heytap.common.iinterface

/**
 * The host app's package details.
 */
fun interface IApkInfo {
    fun getPackageName(): String?
}
