/*
 * Turns one argument of a service method into part of an EntityQueryParams: the default answer, an
 * equality filter on a named field, or a filter per map entry, exact or by substring. Each handler
 * holds its method and parameter position p, so its errors name the parameter as #p+1.
 */
package com.heytap.nearx.cloudconfig.handler

import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.utils.ReflectionUtils
import java.lang.reflect.Method

/**
 * Applies one service-method argument to the query of the entities it answers.
 */
internal abstract class ParamHandler<T> {

    abstract fun apply(params: EntityQueryParams, value: T?)

    class DefaultHandler(method: Method, p: Int) : ParamHandler<Any>() {
        override fun apply(params: EntityQueryParams, value: Any?) {
            params.defaultValue = value
        }
    }

    class NameHandler(private val method: Method, private val p: Int, private val fieldName: String) : ParamHandler<Any>() {
        override fun apply(params: EntityQueryParams, value: Any?) {
            // A null argument throws instead of adding a filter; any other argument is compared as
            // its toString text.
            params.putQueryMap(fieldName, value?.toString() ?: throw ReflectionUtils.parameterError(method, p, "@QueryName value must not be null."))
        }
    }

    class QueryMapHandler(private val method: Method, private val p: Int) : ParamHandler<Any>() {
        override fun apply(params: EntityQueryParams, value: Any?) {
            entries(method, p, value).forEach { (key, v) -> params.putQueryMap(key, v) }
        }
    }

    class QueryLikeHandler(private val method: Method, private val p: Int) : ParamHandler<Any>() {
        override fun apply(params: EntityQueryParams, value: Any?) {
            entries(method, p, value).forEach { (key, v) -> params.putQueryLike(key, v) }
        }
    }

    companion object {
        /**
         * A value that is not a Map, null included, throws. Keys and values become text, so
         * mapOf("port" to 80) gives ("port", "80"), and a null value throws naming its key.
         */
        private fun entries(method: Method, p: Int, value: Any?): List<Pair<String, String>> {
            val map = value as? Map<*, *> ?: throw ReflectionUtils.parameterError(method, p, "Query map was null.")
            return map.map { (key, v) -> Pair(key.toString(), v?.toString() ?: throw ReflectionUtils.parameterError(method, p, "Query map contained null value for key '%s'.", key)) }
        }
    }
}
