/*
 * One serializable feed entry; approval_id maps to approvalId, and it and proof default to null.
 */
package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedItem(
    val id: String,
    val at: String,
    val kind: String,
    val text: String,
    @SerialName("approval_id") val approvalId: String? = null,
    val proof: List<String>? = null,
)
