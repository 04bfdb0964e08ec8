// Stand-in for the client fork's Dns: the resolver an Address names for its host.
package com.heytap.nearx.okhttp3

interface Dns
