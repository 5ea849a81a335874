package app.being.core

/** The outcome of a wire call. */
sealed interface WireResult<out T> {
    /**
     * Every other variant is WireResult<Nothing>, which out variance lets stand for any T.
     * wireResult never yields KeyNotReady or NeedsPasskey.
     */
    data class Ok<T>(val value: T) : WireResult<T>
    /** Unauthorized (401). */
    data object SignedOut : WireResult<Nothing>
    /** Rate-limited (429). */
    data object Busy : WireResult<Nothing>
    /** Conflict (409): already added. */
    data object AlreadyAdded : WireResult<Nothing>
    /** Any other refusal, with the cloud's words when it gave them;
     *  status 0 for a malformed argument. */
    data class Refused(val status: Int, val text: String?) : WireResult<Nothing>
    /** An I/O failure or a 5xx answer. */
    data object Unreachable : WireResult<Nothing>

    /** The key isn't ready yet. */
    data object KeyNotReady : WireResult<Nothing>

    /** Waiting on a passkey. */
    data object NeedsPasskey : WireResult<Nothing>
}
