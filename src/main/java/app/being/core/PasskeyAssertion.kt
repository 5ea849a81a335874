package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Passkey assertion fields sent to the server for WebAuthn verification.
 */
@Serializable
data class PasskeyAssertion(
    @SerialName("credential_id") val credentialId: String,
    val signature: String,
    /** WebAuthn authenticator_data. */
    @SerialName("authenticator_data") val authenticatorData: String = "",
    /** WebAuthn client_data_json. */
    @SerialName("client_data_json") val clientDataJson: String = "",
)
