// Stand-in for the 1.0 statistics SDK's event (com.heytap.statistics.event).
package com.heytap.statistics.event

class CustomEvent(val logTag: String, val eventId: String, val values: Map<String, String>) {
    override fun toString(): String = "tag=$logTag event=$eventId $values"
}
