package com.heytap.httpdns.env

import java.util.concurrent.CopyOnWriteArraySet

/** Every server host name the HTTP DNS client has learnt. */
object ServerHostStore {
    val hosts = CopyOnWriteArraySet<String>()
}
