package app.being.core

import kotlinx.serialization.json.JsonElement

/**
 * The one request the app sends to the cloud: JSON away, JSON back.
 */
interface Transport {
    /**
     * A null body means the call sends none; an empty answer comes back as JsonNull.
     */
    suspend fun call(method: String, path: String, body: JsonElement? = null): JsonElement
}
