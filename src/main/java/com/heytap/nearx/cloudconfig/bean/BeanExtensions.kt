package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.utils.ReflectionUtils
import okio.ByteString
import java.lang.reflect.Type

/** The byte count of the encoded bytes. */
internal fun ByteString.sizeInBytes(): Int = size

/**
 * The generic form of [supertype] as [rawType] (the raw class of [context]) declares it, found
 * through its superclasses and interfaces; [context] itself when it already is that type.
 */
internal fun getSupertype(context: Type, rawType: Class<*>, supertype: Class<*>): Type {
    if (rawType == supertype) return context
    val generics = rawType.genericInterfaces + listOfNotNull(rawType.genericSuperclass)
    for (generic in generics) {
        val raw = ReflectionUtils.getRawType(generic)
        if (supertype.isAssignableFrom(raw)) return getSupertype(generic, raw, supertype)
    }
    return supertype
}
