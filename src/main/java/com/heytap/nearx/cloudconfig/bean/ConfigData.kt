/*
 * Plain value type naming one config by id, type and version, with equality and hashing based on
 * all three.
 */
package com.heytap.nearx.cloudconfig.bean

class ConfigData(

        val configId: String,
        val configType: Int,
        configVersion: Int

) {
    /**
     * configVersion can be set only inside the class; init copies the constructor argument over
     * the 0 default.
     */
    var configVersion: Int = 0
        private set

    init {
        this.configVersion = configVersion
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConfigData) return false

        if (configId != other.configId) return false
        if (configType != other.configType) return false
        if (configVersion != other.configVersion) return false

        return true
    }

    /**
     * Uses the same three fields as equals, so equal objects get equal hashes; changing one method
     * requires changing the other.
     */
    override fun hashCode(): Int {
        var result = configId.hashCode()
        result = 31 * result + configType
        result = 31 * result + configVersion
        return result
    }

    override fun toString(): String {
        return "ConfigData(configId=$configId, configType=$configType, configVersion=$configVersion)"
    }
}
