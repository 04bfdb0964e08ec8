package com.heytap.nearx.cloudconfig.anotation

/**
 * The config that answers a service method. With [nonull], one parameter must carry @Default.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Key(val configId: String, val nonull: Boolean = false)

/** The value answered when no entity matches. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Default

/** Keeps the entities whose field [fieldName] equals the argument. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class QueryName(val fieldName: String)

/** Keeps the entities whose fields equal each entry of the Map<String, *> argument. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class QueryMap

/** Keeps the entities whose fields contain each entry's value of the Map<String, *> argument. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class QueryLike

/** The entity field filled by the [index]-th value (from 1) of a config data row. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldIndex(val index: Int)
