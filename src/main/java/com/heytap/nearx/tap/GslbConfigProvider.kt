/*
 * Exposes cloud-configured GslbEntity lists as an observable stream for GslbManager.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.cloudconfig.observable.Observable

interface GslbConfigProvider {

    val config: Observable<List<GslbEntity>>
}
