/*
 * Holds a query against one config code: exact-match and like-match string maps, a mutable default
 * value, extra info, and a list of entity types read by position. The maps default to concurrent
 * hash maps that the put methods fill in place. Equality and hash code cover all six values, so
 * changing a map or defaultValue after the object is used as a hash key changes its hash.
 */
package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

internal class EntityQueryParams(
        val configCode: String,
        val queryMap: MutableMap<String, String> = ConcurrentHashMap(),
        val queryLike: MutableMap<String, String> = ConcurrentHashMap(),
        defaultValue: Any? = null,
        val extInfo: MutableMap<String, Any> = ConcurrentHashMap(),
        private val entityType: List<Type> = emptyList()
) {

    /**
     * Reads index 1, so it throws IndexOutOfBoundsException when fewer than two types were given,
     * as with the default empty list.
     */
    val secondEntityType: Type
        get() {
            return entityType[1]
        }

    /**
     * Throws NoSuchElementException when the type list is empty.
     */
    val lastEntityType: Type
        get() {
            return entityType.last()
        }

    var defaultValue: Any? = defaultValue

    fun putExtInfo(key: String, value: Any) {
        extInfo[key] = value
    }

    fun putQueryMap(key: String, value: String) {
        queryMap[key] = value
    }

    fun putQueryLike(key: String, value: String) {
        queryLike[key] = value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EntityQueryParams) return false

        if (configCode != other.configCode) return false
        if (queryMap != other.queryMap) return false
        if (queryLike != other.queryLike) return false
        if (defaultValue != other.defaultValue) return false
        if (extInfo != other.extInfo) return false
        if (entityType != other.entityType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = configCode.hashCode()
        result = 31 * result + queryMap.hashCode()
        result = 31 * result + queryLike.hashCode()
        result = 31 * result + (defaultValue?.hashCode() ?: 0)
        result = 31 * result + extInfo.hashCode()
        result = 31 * result + entityType.hashCode()
        return result
    }

    override fun toString(): String {
        return "EntityQueryParams(configCode=$configCode, queryMap=$queryMap, queryLike=$queryLike, defaultValue=$defaultValue, extInfo=$extInfo, entityType=$entityType)"
    }

}
