package com.heytap.nearx.tap

/**
 * 双网控制对象: the dual-network settings handed to [DualNetworkManager.setDualConfig].
 */
class DualConfig
