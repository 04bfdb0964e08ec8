/*
 * One host row read by HostConfigManager, which copies host and strategy into its map.
 */
package com.heytap.ipswitcher.config

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

data class HostEntity(
        @FieldIndex(index = 1) val host: String = "",
        @FieldIndex(index = 2) val strategy: String = "",
        @FieldIndex(index = 3) val isDefault: Int = 0
)
