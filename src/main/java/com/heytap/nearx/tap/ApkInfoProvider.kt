package com.heytap.nearx.tap

import com.heytap.common.iinterface.IApkInfo
import com.heytap.common.iinterface.IPackageInfo
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * Gives the stat events the host app's package details: the package info service that HeyCenter registers.
 */
object ApkInfoProvider : () -> IApkInfo? {

    override fun invoke(): IApkInfo? = HeyCenter.getService(IPackageInfo::class.java)
}
