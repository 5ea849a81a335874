package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A verdict: let it through, hold it to ask, or stop it. Serialized
 * under its lower-case wire name.
 */
@Serializable
enum class Verdict {
    /**
     * Wire names come from SerialName, so renaming a constant leaves the JSON unchanged.
     */
    @SerialName("allow") ALLOW,
    @SerialName("ask") ASK,
    @SerialName("deny") DENY,
}
