/*
 * Holds one discovered service's name, host, port, scheme and optional hostname.
 */
package io.seltario.apps.android

data class DiscoveredService(
    val name: String,
    val host: String,
    val port: Int,
    val scheme: String = "http",
    val hostname: String? = null
)
