/*
 * Keeps server host entries in one SQLite table, server_host, with one row per ServerHostInfo.
 * updateServerHostList swaps a preset host's entries for one carrier inside a transaction. The
 * query methods read rows back into ServerHostInfo objects by column position, so the column order
 * set in onCreate and the indices in query must stay in step.
 */
package com.heytap.httpdns

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.httpdns.serverHost.ServerHostInfo

/** The HTTP DNS client's SQLite store of server hosts. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "httpdns.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Columns are read by position in query, so a new column must go at the end or the indices
        // there must change.
        db.execSQL(
            "CREATE TABLE $TABLE (preset_host TEXT NOT NULL, carrier TEXT NOT NULL, host TEXT, " +
                "scheme TEXT, port INTEGER, weight INTEGER, expired_at INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun queryServerHostList(presetHost: String): List<ServerHostInfo>? = query("preset_host = ?", arrayOf(presetHost))

    fun queryAllServerHostList(): List<ServerHostInfo>? = query(null, null)

    /** Replaces the entries of [presetHost] on the carrier [carrier] with [list]. */
    fun updateServerHostList(presetHost: String, carrier: String?, list: List<ServerHostInfo>) {
        val db = writableDatabase
        // The delete and the inserts share one transaction, so a reader never sees the old entries
        // gone without the new ones. If any step throws, endTransaction runs without
        // setTransactionSuccessful and rolls everything back.
        db.beginTransaction()
        try {
            db.delete(TABLE, "preset_host = ? AND carrier = ?", arrayOf(presetHost, carrier.orEmpty()))
            list.forEach {
                db.insert(TABLE, null, ContentValues().apply {
                    put("preset_host", it.presetHost)
                    put("carrier", it.carrier)
                    put("host", it.host)
                    put("scheme", it.scheme)
                    put("port", it.port)
                    put("weight", it.weight)
                    put("expired_at", it.expiredAt)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun query(selection: String?, args: Array<String>?): List<ServerHostInfo> {
        val list = ArrayList<ServerHostInfo>()
        // A null projection returns every column in table order: 0 preset_host, 1 carrier, 2 host,
        // 3 scheme, 4 port, 5 weight, 6 expired_at. A null selection returns all rows.
        readableDatabase.query(TABLE, null, selection, args, null, null, null).use {
            while (it.moveToNext()) {
                list.add(ServerHostInfo(it.getString(0), it.getString(1)).apply {
                    host = it.getString(2)
                    // A null scheme column becomes "", since the field is not nullable.
                    scheme = it.getString(3).orEmpty()
                    port = it.getInt(4)
                    weight = it.getInt(5)
                    expiredAt = it.getLong(6)
                })
            }
        }
        return list
    }

    private companion object {
        const val TABLE = "server_host"
    }
}
