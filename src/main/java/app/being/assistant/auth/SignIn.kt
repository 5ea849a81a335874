package app.being.assistant.auth

import app.being.assistant.domain.Account

/**
 * The sign-in step: yields the signed-in [Account].
 */
interface SignIn {
    /** Returns the account, or null if the owner cancels, the window isn't ready, or sign-in fails. */
    suspend fun oneTap(nonce: String? = null): Account?
}
