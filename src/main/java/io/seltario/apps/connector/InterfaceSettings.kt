/*
 * Connection settings for an interface, decoded with kotlinx serialization.
 */
package io.seltario.apps.connector

import kotlinx.serialization.Serializable

/**
 * When input lacks a socket key, it decodes as "tcp".
 */
@Serializable
data class InterfaceSettings(
    val host: String,
    val port: Int,
    val socket: String = "tcp",
)
