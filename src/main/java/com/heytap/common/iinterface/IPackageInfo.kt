package com.heytap.common.iinterface

interface IPackageInfo {
    fun packageName(): String
}
