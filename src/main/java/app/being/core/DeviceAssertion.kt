package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A device signature over a challenge (lower-case hex), with the signing key's id. */
@Serializable
data class DeviceAssertion(
    val challenge: String,
    val signature: String,
    @SerialName("key_id") val keyId: String? = null,
)
