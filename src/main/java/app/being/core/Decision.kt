package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires decision, reason and suspicious, while the nullable fields fall back to null
 * when absent; three fields are read and written under snake_case keys.
 */
@Serializable
data class Decision(
    val decision: Verdict,
    val reason: Reason,
    val method: Method? = null,
    val suspicious: Boolean,
    @SerialName("reason_text") val reasonText: String? = null,
    @SerialName("action_hash") val actionHash: String? = null,
    val approval: Approval? = null,
    val token: String? = null,
    @SerialName("record_id") val recordId: String? = null,
)
