package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A pending human decision. */
@Serializable
data class Approval(
    val id: String,
    @SerialName("action_hash") val actionHash: String,
    val method: Method,
    val shown: Shown,
    @SerialName("expires_at") val expiresAt: String,
    val nonce: String,
    val status: ApprovalStatus? = null,
)
