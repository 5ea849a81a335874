package app.being.core

/**
 * The owner's passkey. Each platform produces the assertion in its own way;
 * the core only asks for it.
 */
interface OwnerPasskey {
    /**
     * Ask for an assertion signed over the `challenge`. Null when none was given.
     */
    suspend fun assert(challenge: ByteArray): PasskeyAssertion?
}
