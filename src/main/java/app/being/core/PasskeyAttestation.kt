package app.being.core

// what making a passkey gained: the new credential's id plus the raw
// attestation object and client data the hub needs to check it.
data class PasskeyAttestation(
    val credentialId: String,
    val attestationObject: String,
    val clientDataJson: String,
)
