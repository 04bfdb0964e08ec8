package com.heytap.common.iinterface

/**
 * The host app's package details.
 */
interface IApkInfo {
    fun getPackageName(): String?
}
