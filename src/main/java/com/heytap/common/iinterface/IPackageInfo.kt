package com.heytap.common.iinterface

/** The app's package name; the one service that also answers as its IApkInfo. */
interface IPackageInfo : IApkInfo {
    fun packageName(): String

    override fun getPackageName(): String? = packageName()
}
