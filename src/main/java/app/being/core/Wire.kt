package app.being.core

import kotlinx.serialization.json.Json

/**
 * The wire's one Json configuration, with tolerant decoding: unknown
 * keys are ignored, defaults and nulls are left out when encoding.
 */
object Wire {
    val json = Json {
        // Fields the cloud adds later are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }
}
