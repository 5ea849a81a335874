package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The hardware key's attestation sent with a registration: the key's certificate chain in its
 * [format], an optional integrity token, and the key's signature over the attestation challenge.
 */
@Serializable
data class DeviceAttestation(
    val format: String,
    val chain: List<String>,
    @SerialName("integrity_token") val integrityToken: String? = null,
    val signature: String,
)
