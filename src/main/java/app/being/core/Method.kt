package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the owner is asked: in the chat, or with a passkey. Serialized under its lower-case wire name. */
@Serializable
enum class Method {
    @SerialName("chat") CHAT,
    @SerialName("passkey") PASSKEY,
}
