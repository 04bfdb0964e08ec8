package com.heytap.nearx.tap

import android.net.Network
import com.heytap.common.network.NetworkType

/**
 * Receives availability changes together with the network type the callback was registered for.
 */
interface NetworkListener {

  /**
   * 网络实际类型
   */
  val type: NetworkType?

  /**
   * 网络可用回调
   *
   * @param network 网络
   * @param actualType 网络实际类型
   */
  fun onAvailable(network: Network?, actualType: NetworkType)

  /**
   * 网络不可用
   *
   * @param network 网络
   * @param actualType 网络实际类型
   */
  fun onLost(network: Network?, actualType: NetworkType)
}
