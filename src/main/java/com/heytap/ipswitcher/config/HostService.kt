/*
 * Source of host rows that HostConfigManager loads once into its strategy map.
 */
package com.heytap.ipswitcher.config

import com.heytap.nearx.cloudconfig.observable.Observable

internal interface HostService {

    fun loadHostEntities(): Observable<List<HostEntity>>
}
