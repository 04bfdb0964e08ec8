/*
 * Runs the connection's start() call, then closes it, flags it closed and removes it from the
 * pool.
 */
package com.heytap.nearx.tap

internal class ConnectTask(private val connection: QuicConnection) : Runnable {
  override fun run() {
    connection.connection.start()
    connection.connection.close()
    connection.closed = true
    connection.connectionPool.remove(connection)
  }
}
