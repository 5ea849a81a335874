/*
 * Sends JSON requests over HttpURLConnection on the IO dispatcher, routing each path to one of two
 * bases checked at construction. call adds a bearer token when the session supplier returns a
 * non-blank value, writes an optional body, and parses the reply. Any non-2xx status raises
 * WireError carrying the parsed body.
 */
package app.being.core

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** HttpURLConnection transport. HTTPS is required; http:// is accepted only
 *  when allowCleartext is set. Paths under /plane/ go to the plane base,
 *  all others to the core base. */
class HttpTransport(
    coreBase: String,
    planeBase: String,
    private val session: () -> String?,
    allowCleartext: Boolean = false,
    private val timeoutMs: Int = 15_000,
) : Transport {

    /**
     * Both bases are checked at construction, so a bad address fails when the transport is built,
     * not on the first call.
     */
    private val core = base(coreBase, allowCleartext)
    private val plane = base(planeBase, allowCleartext)

    override suspend fun call(method: String, path: String, body: JsonElement?): JsonElement =
        withContext(Dispatchers.IO) {
            require(path.startsWith("/")) { "paths start with /" }
            // For example, /plane/x goes to the plane base, but /planet goes to core because the
            // trailing slash is required.
            val url = URL((if (path.startsWith("/plane/")) plane else core) + path)
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                // Redirects are not followed, so a 3xx reply reaches the status check and raises
                // WireError.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.setRequestProperty("Accept", "application/json")
                session()?.takeIf { it.isNotBlank() }?.let {
                    conn.setRequestProperty("Authorization", "Bearer $it")
                }
                if (body != null) {
                    val bytes = Wire.json.encodeToString(JsonElement.serializer(), body)
                        .toByteArray(Charsets.UTF_8)
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    // Fixed-length mode sends Content-Length and streams the body without
                    // buffering.
                    conn.setFixedLengthStreamingMode(bytes.size)
                    conn.outputStream.use { it.write(bytes) }
                }
                val code = conn.responseCode
                // errorStream can be null; that case yields empty text.
                val istream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = istream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                // Blank or unparsable bodies become JsonNull, so the result is still a
                // JsonElement.
                val json = if (text.isBlank()) JsonNull
                    else runCatching { Wire.json.parseToJsonElement(text) }.getOrDefault(JsonNull)
                if (code !in 200..299) throw WireError(code, json)
                json
            } finally {
                conn.disconnect()
            }
        }

    private companion object {
        fun base(raw: String, allowCleartext: Boolean): String {
            val b = raw.trim().trimEnd('/')
            require(b.startsWith("https://") || (allowCleartext && b.startsWith("http://"))) {
                "the cloud address must be https"
            }
            return b
        }
    }
}
