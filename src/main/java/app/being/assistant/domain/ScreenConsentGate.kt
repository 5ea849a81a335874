package app.being.assistant.domain

/**
 * ScreenConsentGate — decides the shown screen-consent state.
 *
 *   - OFF always syncs `false` through [remote] (its result and any failure are ignored)
 *     and ends `false`.
 *   - ON in demo mode ends `true` without a remote write.
 *   - Otherwise ON ends with the remote's answer, or `false` when the write throws.
 *
 * @param on      the user's INTENT — ON or OFF.
 * @param demo    whether the app runs in demo mode.
 * @param remote  the remote-write seam — returns whether the write was ACCEPTED.
 * @return        the consent state to show.
 */
object ScreenConsentGate {

    /**
     * remote runs at most once per call: with false on OFF, never in demo mode, and with true
     * otherwise.
     */
    suspend fun apply(
        on: Boolean,
        demo: Boolean,
        remote: suspend (Boolean) -> Boolean,
    ): Boolean {
        // OFF returns false before demo is checked, so demo mode still syncs a withdrawal.
        if (!on) {
            // A withdraw must sync, but can never be shown ON. The sync result is
            // deliberately ignored: the shown consent IS OFF either way.
            runCatching { remote(false) }
            // Returned even when remote(false) threw or reported rejection.
            return false
        }
        // Demo mode shows ON without a remote write.
        if (demo) {
            // No remote call is made here.
            return true
        }
        // The remote must accept ON; a failed write shows OFF.
        return runCatching { remote(true) }.getOrElse { false }
    }
}
