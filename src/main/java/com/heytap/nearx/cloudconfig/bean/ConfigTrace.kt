package com.heytap.nearx.cloudconfig.bean

import org.json.JSONArray

/**
 * What the registry holds of one config: its type (0 until set), its version (0 before any data)
 * and its data rows.
 */
class ConfigTrace(val configId: String) {
    var configType: Int = 0
    var configVersion: Int = 0
    var data: JSONArray = JSONArray()
}
