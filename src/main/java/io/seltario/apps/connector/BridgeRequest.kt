/*
 * Serializable request of type, iface and uuid; socket defaults to false.
 */
package io.seltario.apps.connector

import kotlinx.serialization.Serializable

@Serializable
data class BridgeRequest(
    val type: String,
    val iface: String,
    val uuid: String,
    val socket: Boolean = false,
)
