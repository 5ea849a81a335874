package app.being.core

/**
 * sign uses the key that create made, returning the signature as text.
 */
interface HardwareKey {
    /** Create the key for the given attestation challenge. */
    suspend fun create(attestationChallenge: ByteArray): CreatedKey

    /** Sign the challenge with the existing key. */
    suspend fun sign(challenge: ByteArray): String
}
