/*
 * Turns a reflected interface method into a config key plus one parameter handler per parameter
 * position. create runs a Builder, which reads the method's annotations and generic parameter
 * types once at construction. build first resolves the key from @Key or from the declaring
 * interface's registered info, syncing the config type on the registry's trace. It then gives each
 * parameter exactly one handler from its annotation: Default, QueryName, QueryMap and QueryLike
 * map to built-in handlers, and any other annotation goes to the registry.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.ConfigRegistry
import com.heytap.nearx.cloudconfig.anotation.Default
import com.heytap.nearx.cloudconfig.anotation.Key
import com.heytap.nearx.cloudconfig.anotation.QueryLike
import com.heytap.nearx.cloudconfig.anotation.QueryMap
import com.heytap.nearx.cloudconfig.anotation.QueryName
import com.heytap.nearx.cloudconfig.handler.ParamHandler
import com.heytap.nearx.cloudconfig.utils.ReflectionUtils
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The handlers array is indexed by parameter position, and a slot stays null when no generic type
 * was available for that parameter.
 */
internal class MethodParams private constructor(
        val key: String,
        private val method: Method,
        val handlers: Array<ParamHandler<Any>?>) {

    companion object Factory {

        fun create(registry: ConfigRegistry, method: Method): MethodParams {
            return Builder(registry, method).build()
        }

    }

    class Builder internal constructor(private val registry: ConfigRegistry, private val method: Method) {
        private val methodAnnotations: Array<Annotation>
        private val parameterAnnotations: Array<Array<Annotation>>

        private val parameterTypes: Array<Type>
        private var handlers: Array<ParamHandler<Any>?> = arrayOfNulls(0)

        init {
            methodAnnotations = method.annotations
            parameterAnnotations = method.parameterAnnotations
            // If reading the generic types fails, an empty array is kept, and parseParameters then
            // skips every parameter.
            parameterTypes = try {
                method.genericParameterTypes
            } catch (e: Exception) {
                arrayOf()
            }
        }

        fun build(): MethodParams {
            // The key is parsed before the parameters because its nonull flag decides whether
            // parseParameters requires a @Default parameter.
            val (key, nonull) = parseKeyAnnotation()
            parseParameters(nonull)
            return MethodParams(key, method, handlers)
        }

        private fun parseParameter(p: Int, parameterType: Type, annotations: Array<Annotation>): ParamHandler<Any> {
            var result: ParamHandler<Any>? = null
            if (annotations.isNotEmpty()) {
                for (annotation in annotations) {
                    val annotationAction = parseParameterAnnotation(p, parameterType, annotations, annotation)
                    if (annotationAction != null) {
                        if (result != null) {
                            throw ReflectionUtils.parameterError(method, p, "Multiple annotations found, only one allowed.")
                        }
                        result = annotationAction
                    }
                }
            }

            if (result == null) {
                throw ReflectionUtils.parameterError(method, p, "No annotation found.")
            }
            return result
        }

        /**
         * Built-in annotations are matched first; any other annotation is passed, with its
         * siblings, to the registry, and a null result there means that annotation gives no
         * handler.
         */
        private fun parseParameterAnnotation(p: Int, type: Type, annotations: Array<Annotation>?, annotation: Annotation): ParamHandler<Any>? {
            return when (annotation) {
                is Default -> {
                    checkNoTypeVariables(p, type)
                    ParamHandler.DefaultHandler(method, p)

                }
                is QueryName -> {
                    checkNoTypeVariables(p, type)
                    ParamHandler.NameHandler(method, p, annotation.fieldName)
                }
                is QueryMap -> {
                    validateQueryMapType(p, type)
                    ParamHandler.QueryMapHandler(method, p)
                }
                is QueryLike -> {
                    validateQueryMapType(p, type)
                    ParamHandler.QueryLikeHandler(method, p)
                }

                else -> {
                    registry.createParamHandler(method, p, type, annotations, annotation)
                }
            }
        }

        /**
         * Accepts only Map types whose key type argument is exactly String; for example,
         * Map<String, Int> passes, Map<Int, String> fails on the key, and a raw Map fails for
         * lacking type arguments.
         */
        private fun validateQueryMapType(p: Int, type: Type) {
            checkNoTypeVariables(p, type)
            val rawParameterType = ReflectionUtils.getRawType(type)
            if (!Map::class.java.isAssignableFrom(rawParameterType)) {
                throw ReflectionUtils.parameterError(method, p, "@QueryMap or @QueryLike parameter type must be Map.")
            }
            // A Map subtype is first resolved to its Map supertype, so the key type is read from
            // the Map view and not from the subtype's own type arguments.
            val mapType = getSupertype(type, rawParameterType, Map::class.java)
            if (mapType !is ParameterizedType) {
                throw ReflectionUtils.parameterError(method, p, "Map must include generic types (e.g., Map<String, String>)")
            }
            // Index 0 is the key type argument of the Map.
            val keyType = ReflectionUtils.getParameterUpperBound(0, mapType)
            if (String::class.java != keyType) {
                throw ReflectionUtils.parameterError(method, p, "@QueryMap or @QueryLike keys must be of type String: " + keyType)
            }
        }


        private fun parseParameters(hasDefault: Boolean) {
            handlers = arrayOfNulls(parameterAnnotations.size)
            var defaultHandler: ParamHandler<Any>? = null
            for (p in parameterAnnotations.indices) {
                // When the genericParameterTypes read failed, every parameter is skipped and its
                // slot left null; otherwise types and annotation arrays are matched by index.
                val parameterType = parameterTypes.run {
                    if (isNotEmpty()) {
                        this[p]
                    } else {
                        return@run null
                    }
                } ?: continue
                val parameterAnnotations: Array<Annotation> = parameterAnnotations[p]
                handlers[p] = parseParameter(p, parameterType, parameterAnnotations)
                // Only the first @Default handler is kept; a later one reports a duplicate through
                // methodError.
                if (handlers[p] is ParamHandler.DefaultHandler) {
                    if (defaultHandler != null) {
                        ReflectionUtils.methodError(method, "unspport duplicate default annotation")
                    }
                    defaultHandler = handlers[p]

                }
            }
            // With nonull set on @Key, at least one parameter must carry @Default.
            if (hasDefault && defaultHandler == null) {
                ReflectionUtils.methodError(method, "you must annotate at least one param with @Default if you want a default value")
            }
        }

        private fun parseKeyAnnotation(): Pair<String, Boolean> {
            var keyName = ""
            var type = -1
            var nonull = false
            for (annotation in methodAnnotations) {
                if (annotation is Key) {
                    if (keyName.isNotBlank()) {
                        ReflectionUtils.methodError(method, "unsupport duplicate Key annotation")
                    }
                    keyName = annotation.configId
                    nonull = annotation.nonull
                    type = 0
                }

            }
            // Without a @Key on the method, fall back to the id declared for the interface
            if (keyName.isBlank()) {
                keyName = registry.configInfo(method.declaringClass).first
            }
            // If neither @Key nor the interface info gives a non-blank id, building fails with
            // IllegalArgumentException.
            if (keyName.isBlank()) {
                throw IllegalArgumentException("Key method annotation is required.")
            }
            val configTrace: ConfigTrace = registry.trace(keyName)
            // Without @Key the type comes from the interface info; with @Key it is 0.
            val configType = if (type == -1) {
                registry.configInfo(method.declaringClass).second
            } else {
                type
            }

            when {
                // A trace type of 0 counts as unset and takes the resolved type when positive,
                // else 1 with a debug log; for example, a @Key method resolves type 0, so an unset
                // trace becomes 1.
                configTrace.configType == 0 -> {
                    if (configType > 0) {
                        configTrace.configType = configType
                    } else {
                        configTrace.configType = 1
                        registry.logger.d("MethodParams", "ConfigType类型未设置!....请检查Type类型参数设置! ")
                    }
                }
                // A trace type that is already set is never overwritten here; a mismatch is only
                // logged.
                configTrace.configType != configType -> {
                    registry.logger.d("MethodParams", "@Config注解设置Type与Trace中的type类型不一致.ConfigTrace configType："
                            + configTrace.configType + "  Config configType：" + configType)
                }
            }


            return Pair(keyName, nonull)
        }

        /**
         * Rejects parameter types that ReflectionUtils reports as unresolvable, which the error
         * text names as type variables or wildcards.
         */
        private fun checkNoTypeVariables(p: Int, type: Type) {
            if (ReflectionUtils.hasUnresolvableType(type)) {
                throw ReflectionUtils.parameterError(method, p, "Parameter type must not include a type variable or wildcard: %s", type)
            }
        }
    }
}
