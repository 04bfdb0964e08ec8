/*
 * Exposes cloud-configured RetryEntity lists as an observable stream for RetryManager.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.cloudconfig.observable.Observable

interface RetryConfigProvider {

    val config: Observable<List<RetryEntity>>
}
