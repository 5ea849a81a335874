package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Result of a chain verification. */
@Serializable
data class ChainCheck(
    val ok: Boolean,
    @SerialName("broken_at") val brokenAt: Long? = null,
)
