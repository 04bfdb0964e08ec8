/*
 * Forwards the platform's available and lost callbacks to the listener, tagged with the
 * networkType given at construction; with a null listener they are dropped.
 */
package com.heytap.nearx.tap

import android.net.ConnectivityManager
import android.net.Network
import com.heytap.common.network.NetworkType

internal class NetworkTypeCallback(
  private val networkType: NetworkType,
  private val listener: NetworkListener?
) : ConnectivityManager.NetworkCallback() {

  override fun onAvailable(network: Network) {
    listener?.onAvailable(network, networkType)
  }

  override fun onLost(network: Network) {
    listener?.onLost(network, networkType)
  }
}
