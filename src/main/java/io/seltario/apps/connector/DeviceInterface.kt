package io.seltario.apps.connector

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An interface record; its id is serialized under the `_id` key.
 */
@Serializable
data class DeviceInterface(
    @SerialName("_id") val id: String,
    val settings: InterfaceSettings,
)
