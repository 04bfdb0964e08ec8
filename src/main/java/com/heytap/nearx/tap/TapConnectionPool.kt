package com.heytap.nearx.tap

/**
 * The connections that calls may share; a connection leaves it when it closes.
 */
class TapConnectionPool {

    private val connections = LinkedHashSet<BaseConnection>()

    @Synchronized
    fun put(connection: BaseConnection) {
        connections.add(connection)
    }

    @Synchronized
    fun remove(connection: BaseConnection): Boolean = connections.remove(connection)

    @Synchronized
    fun connectionCount(): Int = connections.size
}
