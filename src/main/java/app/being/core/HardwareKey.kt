package app.being.core

/**
 * sign uses the key that create made, returning the signature as text.
 */
interface HardwareKey {
    /** Create the key for the given attestation challenge; null when none was made. */
    suspend fun create(attestationChallenge: ByteArray): CreatedKey?

    /** Sign the challenge with the existing key; null when no signature was given. */
    suspend fun sign(challenge: ByteArray): String?
}
