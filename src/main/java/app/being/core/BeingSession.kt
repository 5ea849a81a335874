package app.being.core

import kotlinx.serialization.json.JsonElement

/**
 * The being the UI talks to, with no knowledge of where the being runs.
 *
 * Everything here is `suspend` so every binding can change threads freely.
 */
interface BeingSession {
    /** The being's observable feed, optionally only items after [since]. */
    suspend fun feed(since: String? = null): List<FeedItem>

    /** The local record log. */
    suspend fun records(): List<Record>

    /** Actions currently waiting on a human decision. */
    suspend fun pendingApprovals(): List<Approval>

    /** Propose an Action. */
    suspend fun propose(action: Action): Decision

    /** Resolve an approval with the user's answer. */
    suspend fun resolve(approval: Approval, answer: Answer): Decision

    /** Reply to an ASK. */
    suspend fun replyToAsk(approvalId: String, answer: Answer): Decision

    /** Ask the being to say something. */
    suspend fun say(text: String): JsonElement

    /** Verify the local record chain. */
    suspend fun chainOk(): Boolean

    /**
     * Set or clear the stopped state, optionally with a device assertion.
     * Returns the stopped state the server reports back.
     */
    suspend fun setStopped(on: Boolean, assertion: DeviceAssertion? = null): Boolean

    /** Issued device.* commands. */
    suspend fun deviceCommands(): List<DeviceCommand>

    /** Report a device outcome for a token. */
    suspend fun deviceOutcome(token: String, outcome: JsonElement): JsonElement
}
