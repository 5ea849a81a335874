package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A command the cloud issued to this device: its id, the action and the action's token. */
@Serializable
data class DeviceCommand(
    @SerialName("command_id") val commandId: String,
    val action: Action,
    val token: String,
) {
    companion object {
        /** The command in [e], or null when it is not one. */
        fun parse(e: JsonElement): DeviceCommand? =
            runCatching { Wire.json.decodeFromJsonElement(serializer(), e) }.getOrNull()
    }
}
