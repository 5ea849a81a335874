package app.being.core

// no authenticator behind this yet: every assertion comes back null.
object PasskeyNotWiredYet : OwnerPasskey {
    /**
     * Ignores the challenge; callers must treat null as no assertion.
     */
    override suspend fun assert(challenge: ByteArray): PasskeyAssertion? = null
}
