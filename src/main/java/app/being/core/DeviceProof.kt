/*
 * Pairs a device ID with a signature and an optional key ID for serialization.
 */
package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key_id decodes as null.
 */
@Serializable
data class DeviceProof(
    @SerialName("device_id")
    val deviceId: String,
    val signature: String,
    @SerialName("key_id")
    val keyId: String? = null,
)
