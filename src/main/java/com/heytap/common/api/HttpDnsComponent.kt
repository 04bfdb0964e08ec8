package com.heytap.common.api

/**
 * The HTTP DNS part of the network stack, as a HeyCenter component.
 */
interface HttpDnsComponent
