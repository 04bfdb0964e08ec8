package com.heytap.common.component

/**
 * Names the scope (such as the network in use) that per-ip state is kept under; the program that
 * builds the HeyCenter registers it as a component.
 */
interface ScopeProvider {

    fun scope(): String?
}
