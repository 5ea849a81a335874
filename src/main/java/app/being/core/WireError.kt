package app.being.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A refusal from the wire: the cloud's status and, when the body
 * carries an `error` field, its reason.
 */
class WireError(
    val status: Int,
    val body: JsonElement? = null,
) : Exception("cloud answered $status") {
    /** The cloud's words, when it gave any. */
    val errorText: String?
        get() = (body as? JsonObject)?.get("error")?.jsonPrimitive?.contentOrNull
}
