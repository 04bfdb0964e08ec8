package com.heytap.common.util

/** The text, or "" for null. */
fun String?.nonNull(): String = this ?: ""
