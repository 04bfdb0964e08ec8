// Stand-in for the ad SDK's express ad: only its video listener type.
package com.bytedance.sdk.openadsdk;

public interface TTNativeExpressAd {

    interface ExpressVideoAdListener {
    }
}
