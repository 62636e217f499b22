/*
 * Serializable device whose id maps to "_id"; a missing enabled decodes as true, missing
 * interfaces as empty.
 */
package io.seltario.apps.connector

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Device(
    @SerialName("_id") val id: String,
    val enabled: Boolean = true,
    val interfaces: List<DeviceInterface> = emptyList(),
)
