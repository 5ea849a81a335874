/*
 * Lists the states an approval can take, each serialized under its lowercase name through
 * kotlinx.serialization.
 */
package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalStatus {
    @SerialName("pending") PENDING,
    @SerialName("approved") APPROVED,
    @SerialName("rejected") REJECTED,
    @SerialName("expired") EXPIRED,
    @SerialName("used") USED,
}
