/*
 * A predicate over NetworkType values; implementations decide which types match.
 */
package com.heytap.nearx.tap

import com.heytap.common.network.NetworkType

interface NetworkTypeMatcher {
  fun matches(type: NetworkType): Boolean
}
