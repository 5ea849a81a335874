package app.being.assistant.auth

import app.being.assistant.domain.Account

/**
 * The seeded developer account. Signs in as the given account rather than running the
 * Google Identity flow.
 */
class FakeGoogleSignIn(private val account: Account) : SignIn {
    /**
     * The nonce is ignored, and the same seeded account comes back on every call.
     */
    override suspend fun oneTap(nonce: String?): Account = account
}
