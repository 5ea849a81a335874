package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a value came from. The owner, the being itself and a connector's own data are trusted;
 * an email's contents and other apps' words are not.
 */
@Serializable
enum class Label(val trusted: Boolean) {
    @SerialName("user") USER(true),
    @SerialName("being") BEING(true),
    @SerialName("connector") CONNECTOR(true),
    @SerialName("email") EMAIL(false),
    @SerialName("third_party") THIRD_PARTY(false),
}
