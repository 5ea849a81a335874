package app.being.assistant.device

/** What one poll for device commands came to. */
sealed interface PollResult {
    /** The commands fetched, each answered with its outcome (none when nothing was waiting). */
    data class Done(val outcomes: List<LaneOutcome>) : PollResult
    /** The Plane could not be reached; try again later. */
    data object Unreachable : PollResult
    /** The Plane no longer knows this phone. */
    data object Revoked : PollResult
    /** The session is gone. */
    data object SignedOut : PollResult
}
