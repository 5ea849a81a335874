package app.being.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * An allowed Action together with its token, held by whatever will command a device.
 *
 * It can only be created from an ALLOW decision carrying a token, or from a
 * `device.*` command token for the command's owner. It is single-use.
 */
class Authorized private constructor(
    val action: Action,
    val token: String,
) {
    /**
     * Atomic so two threads racing to consume cannot both get true; the flag never resets.
     */
    private val used = AtomicBoolean(false)

    /** Consume this authorization. True exactly once (single-use). */
    fun consume(): Boolean = used.compareAndSet(false, true)

    companion object {
        /**
         * Upgrade a proposal's [decision] into an [Authorized] handle for [action].
         * Non-null only when the decision is ALLOW with a non-blank token; null otherwise.
         */
        fun of(action: Action, decision: Decision): Authorized? {
            val t = decision.token
            // A blank token counts as missing, so an ALLOW without a usable token still yields
            // null.
            return if (decision.decision == Verdict.ALLOW && !t.isNullOrBlank()) {
                Authorized(action, t)
            } else {
                null
            }
        }

        /**
         * Mint an [Authorized] from a device command token. Only for non-blank
         * tokens, `device.*` tools, and actions whose user is [owner].
         */
        fun ofCommand(action: Action, token: String, owner: String): Authorized? =
            if (token.isNotBlank() && action.tool.startsWith("device.") && action.user == owner) {
                // All three checks must pass: the token, the `device.` tool prefix and an exact
                // owner match.
                Authorized(action, token)
            } else {
                null
            }
    }
}
