package com.heytap.nearx.tap

import com.heytap.common.iinterface.IApkInfo

/**
 * Gives the stat events the host app's package details; HttpStatHelper registers them when it is made.
 */
object ApkInfoProvider : () -> IApkInfo? {

    @Volatile
    internal var apkInfo: IApkInfo? = null

    override fun invoke(): IApkInfo? = apkInfo
}
