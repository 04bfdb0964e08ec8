package com.heytap.nearx.cloudconfig.utils

import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

/**
 * Type inspection and the errors that service-method parsing raises.
 */
object ReflectionUtils {

    @JvmStatic
    fun getRawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        is TypeVariable<*> -> Any::class.java
        is WildcardType -> getRawType(type.upperBounds[0])
        else -> throw IllegalArgumentException("Unexpected type: $type")
    }

    /** The [index]-th type argument of [type], a wildcard read as its upper bound. */
    @JvmStatic
    fun getParameterUpperBound(index: Int, type: ParameterizedType): Type {
        val types = type.actualTypeArguments
        require(index in types.indices) { "Index $index not in range [0,${types.size}) for $type" }
        val paramType = types[index]
        return if (paramType is WildcardType) paramType.upperBounds[0] else paramType
    }

    /** True when [type] holds a type variable or a wildcard anywhere. */
    @JvmStatic
    fun hasUnresolvableType(type: Type?): Boolean = when (type) {
        is Class<*> -> false
        is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
        is GenericArrayType -> hasUnresolvableType(type.genericComponentType)
        else -> true
    }

    /** Throws the error about [method]. */
    @JvmStatic
    fun methodError(method: Method, message: String, vararg args: Any?): Nothing {
        throw error(method, message, *args)
    }

    /** Returns, for its caller to throw, the error about parameter [p] of [method]. */
    @JvmStatic
    fun parameterError(method: Method, p: Int, message: String, vararg args: Any?): IllegalArgumentException =
            error(method, "$message (parameter #${p + 1})", *args)

    private fun error(method: Method, message: String, vararg args: Any?) = IllegalArgumentException(
            String.format(message, *args) + "\n    for method " + method.declaringClass.simpleName + "." + method.name)
}
