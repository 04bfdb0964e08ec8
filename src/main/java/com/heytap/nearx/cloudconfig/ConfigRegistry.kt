/*
 * Holds the cloud config data of one product and answers typed queries on it. The first trace of a
 * config id loads its stored file into a ConfigTrace. A call through a proxy from create parses
 * its method once into MethodParams, applies the arguments to a query, and returns an Observable
 * that emits the matching entities now and after each update. sync runs checkUpdate in the
 * background; it reports every traced version, downloads each newer config, stores it and calls
 * that config's listeners with the new rows.
 */
package com.heytap.nearx.cloudconfig

import android.os.Build
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.SystemCondition
import com.heytap.nearx.cloudconfig.handler.ParamHandler
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.cloudconfig.utils.ReflectionUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The cloud config of one product. [create] turns a service interface into a proxy whose methods
 * answer the entities held for their config; [sync] asks the config server at [serverUrl] for
 * newer configs. A config's data is a JSON array of rows, each a JSON array whose n-th value fills
 * the entity field marked @FieldIndex(n); it is kept in [storeDir] as <configId>.json.
 */
class ConfigRegistry(
        val productId: String,
        private val serverUrl: String,
        private val storeDir: File,
        val logger: Logger = Logger()
) {
    private val services = ConcurrentHashMap<Class<*>, Pair<String, Int>>()
    /**
     * One ConfigTrace per config id, made on the first trace call; checkUpdate reports only the
     * entries here.
     */
    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    private val methods = ConcurrentHashMap<Method, MethodParams>()
    /**
     * Callbacks per config id, one added by each subscription to an answer Observable; keep calls
     * each with the new rows.
     */
    private val listeners = ConcurrentHashMap<String, MutableList<(JSONArray) -> Unit>>()
    private val client = OkHttpClient()

    /** Declares the config (id and type) that answers the methods of [service] without @Key. */
    fun register(service: Class<*>, configId: String, configType: Int = 1) {
        services[service] = Pair(configId, configType)
        trace(configId)
    }

    /** The config id and type registered for [service], or ("", 0). */
    fun configInfo(service: Class<*>): Pair<String, Int> = services[service] ?: Pair("", 0)

    /** What is held of the config [configId], read from the store the first time. */
    fun trace(configId: String): ConfigTrace = traces.computeIfAbsent(configId) {
        // Without a stored file the trace keeps version 0 and empty data, so any version above 0
        // offered by the server is fetched.
        ConfigTrace(it).apply {
            val file = File(storeDir, "$it.json")
            if (file.exists()) {
                val json = JSONObject(file.readText())
                configVersion = json.getInt("version")
                data = json.getJSONArray("data")
            }
        }
    }

    /** No annotation besides the query ones gives a handler; MethodParams ignores the others. */
    internal fun createParamHandler(method: Method, p: Int, type: Type, annotations: Array<Annotation>?,
                                    annotation: Annotation): ParamHandler<Any>? = null

    /**
     * Calls to methods declared by Any, such as toString or hashCode, run on this registry; every
     * other call is answered from config data.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
        if (method.declaringClass == Any::class.java) {
            method.invoke(this, *(args ?: arrayOf()))
        } else {
            answer(methods.computeIfAbsent(method) { MethodParams.create(this, it) }, method, args ?: arrayOf())
        }
    } as T

    private fun answer(params: MethodParams, method: Method, args: Array<Any?>): Observable<Any> {
        val query = EntityQueryParams(params.key, entityType = typeChain(method.genericReturnType))
        params.handlers.forEachIndexed { p, handler -> handler?.apply(query, args[p]) }
        // Every subscription adds one listener for the key and then calls it with the rows held
        // now, so the subscriber gets the current entities at once and again after each update; a
        // null result from entities emits nothing.
        return Observable { emit ->
            val listener = { rows: JSONArray -> entities(rows, query)?.let(emit) ?: Unit }
            listeners.computeIfAbsent(params.key) { CopyOnWriteArrayList() }.add(listener)
            listener(trace(params.key).data)
        }
    }

    /** Observable<List<E>> gives [Observable<List<E>>, List<E>, E]. */
    private fun typeChain(type: Type): List<Type> =
            listOf(type) + if (type is ParameterizedType) typeChain(ReflectionUtils.getParameterUpperBound(0, type)) else emptyList()

    /** The matching entities (a list, or the first one), or the default value when none match. */
    private fun entities(rows: JSONArray, query: EntityQueryParams): Any? {
        // Rows are built as the innermost type of the return type and filtered; a List second type
        // answers a list, any other the first match or the default, which may be null.
        val type = ReflectionUtils.getRawType(query.lastEntityType)
        val found = (0 until rows.length()).map { entity(type, rows.getJSONArray(it)) }.filter { matches(it, query) }
        val default = query.defaultValue
        return if (List::class.java.isAssignableFrom(ReflectionUtils.getRawType(query.secondEntityType))) {
            // With no match, a list default is answered as is, a single default x is wrapped as
            // [x], and without a default the empty list is answered.
            if (found.isEmpty() && default != null) default as? List<*> ?: listOf(default) else found
        } else {
            found.firstOrNull() ?: default
        }
    }

    private fun entity(type: Class<*>, row: JSONArray): Any {
        // The entity class needs a constructor without parameters; isAccessible lets a private one
        // be used.
        val entity = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        type.declaredFields.forEach { field ->
            val index = field.getAnnotation(FieldIndex::class.java)?.index ?: return@forEach
            // Indices count from 1, so @FieldIndex(1) reads row value 0; a row shorter than the
            // index gives null and the field keeps its constructed value.
            val value = row.opt(index - 1)?.toString() ?: return@forEach
            field.isAccessible = true
            // javaObjectType maps int and Integer fields alike to Integer, so "42" sets 42 in
            // either; text that is not a number throws NumberFormatException out of this call.
            field.set(entity, when (field.type.kotlin.javaObjectType) {
                Int::class.javaObjectType -> value.toInt()
                Long::class.javaObjectType -> value.toLong()
                Boolean::class.javaObjectType -> value.toBoolean()
                Double::class.javaObjectType -> value.toDouble()
                else -> value
            })
        }
        return entity
    }

    /**
     * all over an empty map is true, so a query with no filters keeps every row.
     */
    private fun matches(entity: Any, query: EntityQueryParams): Boolean =
            query.queryMap.all { (name, value) -> fieldText(entity, name) == value } &&
                    query.queryLike.all { (name, value) -> fieldText(entity, name)?.contains(value) == true }

    private fun fieldText(entity: Any, name: String): String? = try {
        // getDeclaredField finds only fields the entity's own class declares, not inherited ones;
        // a missing field gives null text.
        entity.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(entity)?.toString()
    } catch (e: NoSuchFieldException) {
        null
    }

    /**
     * In the background: sends the configs and versions held, then fetches, keeps and emits the
     * data of each config the server holds in a newer version.
     */
    fun sync() = Scheduler.io().execute {
        // The lock on the registry lets only one checkUpdate run at a time; any exception is
        // logged, so a failed sync leaves the held data as it was.
        synchronized(this) {
            try {
                checkUpdate()
            } catch (e: Exception) {
                logger.warn(TAG, "sync failed", e)
            }
        }
    }

    private fun checkUpdate() {
        val request = CheckUpdateConfigRequest(
                itemList = traces.values.map { CheckUpdateConfigItem(it.configId, it.configVersion) },
                productId = productId,
                systemCondition = SystemCondition(Build.MODEL, Build.VERSION.SDK_INT),
                customParams = emptyMap())
        val post = Request.Builder().url(serverUrl).post(request.encode().toRequestBody(PROTOBUF)).build()
        val response = CheckUpdateConfigResponse.ADAPTER.decode(fetch(post).bytes())
        // A null error code counts as 0; any other code stops the update with nothing changed.
        if ((response.errorCode ?: 0) != 0) {
            logger.warn(TAG, "check update refused: $response")
            return
        }
        response.itemList.forEach { item ->
            val trace = trace(item.configCode ?: return@forEach)
            val version = item.version ?: 0
            // Only a strictly newer version with a data url is fetched: with version 3 held, an
            // offered 3 is skipped and an offered 4 is downloaded.
            if (version <= trace.configVersion || item.url == null) return@forEach
            // Each item has its own try, so one failed download or bad JSON text does not stop the
            // other configs.
            try {
                keep(trace, version, JSONArray(fetch(Request.Builder().url(item.url).build()).string()))
            } catch (e: Exception) {
                logger.warn(TAG, "config ${trace.configId} not updated", e)
            }
        }
    }

    /**
     * A non-2xx response is closed and turned into an IOException; a successful one hands its body
     * to the caller to read.
     */
    private fun fetch(request: Request) = client.newCall(request).execute().let { response: Response ->
        if (!response.isSuccessful) {
            response.close()
            throw IOException("${request.url} answered ${response.code}")
        }
        response.body!!
    }

    private fun keep(trace: ConfigTrace, version: Int, rows: JSONArray) {
        // The file uses the same version/data form that trace reads, and is written before memory
        // and listeners change.
        storeDir.mkdirs()
        File(storeDir, "${trace.configId}.json").writeText(JSONObject().put("version", version).put("data", rows).toString())
        trace.configVersion = version
        trace.data = rows
        logger.info(TAG, "config ${trace.configId} now at version $version")
        // Listeners run on the sync thread, inside its lock, each turning the new rows into its
        // own query's result.
        listeners[trace.configId]?.forEach { it(rows) }
    }

    private companion object {
        const val TAG = "ConfigRegistry"
        val PROTOBUF = "application/x-protobuf".toMediaType()
    }
}
