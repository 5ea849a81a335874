package app.being.core

// what an activity provides so this core can create a passkey.
interface PasskeyMaker {
    /**
     * challenge stays raw bytes here; PasskeyJson.createRequest base64-encodes such bytes.
     * Null when no passkey was created.
     */
    suspend fun create(user: String, challenge: ByteArray): PasskeyAttestation?
}
