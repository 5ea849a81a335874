/*
 * Runs HttpTransport against a local JDK HttpServer to check the request it sends and how it reads
 * the reply. Each request is captured into seen, and the reply status and body come from mutable
 * fields, so a test sets them before making a call. The transport has separate core and plane base
 * URLs and reads the bearer token through a lambda on each call.
 */
package app.being.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpTransportTest {
    private class Seen(val method: String, val path: String, val auth: String?, val type: String?, val body: String)

    private val seen = mutableListOf<Seen>()
    private var status = 200
    private var reply = """{"ok":true}"""
    /**
     * Port 0 lets the system pick a free port, which the base URL then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val h = ex.requestHeaders
            seen += Seen(ex.requestMethod, ex.requestURI.toString(), h.getFirst("Authorization"),
                h.getFirst("Content-Type"), ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val bytes = reply.toByteArray()
            // A length of -1 tells the server there is no response body when the reply is empty.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private var bearer: String? = "tok"
    /**
     * The core base ends with a slash and the plane base does not; the expected paths below show
     * both join without a doubled slash.
     */
    private val transport = HttpTransport("$base/core/", "$base/pl", { bearer }, allowCleartext = true)

    @After fun stop() = server.stop(0)

    @Test fun sendsHeadersAndBodyToTheRightBase() = runBlocking {
        // Paths under /plane go to the plane base, so this POST arrives as /pl/plane/propose with
        // the bearer and a JSON content type.
        val got = transport.call("POST", "/plane/propose", buildJsonObject { put("text", "héllo") })
        assertEquals(buildJsonObject { put("ok", true) }, got)
        // A blank token sends no Authorization header at all, as the GET check below shows.
        bearer = " "
        transport.call("GET", "/v1/records?user=me")
        val (post, get) = seen
        assertEquals(listOf("POST", "/pl/plane/propose", "Bearer tok", "application/json", """{"text":"héllo"}"""),
            listOf(post.method, post.path, post.auth, post.type, post.body))
        assertEquals(listOf("GET", "/core/v1/records?user=me", null, ""), listOf(get.method, get.path, get.auth, get.body))
        reply = ""
        // An empty reply body is read as JsonNull rather than as an error.
        assertEquals(JsonNull, transport.call("GET", "/v1/chain/verify"))
    }

    @Test fun errorStatusCarriesItsBody() = runBlocking {
        status = 409
        reply = """{"error":"already there"}"""
        val e = runCatching { transport.call("POST", "/v1/devices", null) }.exceptionOrNull() as WireError
        assertEquals(409, e.status)
        // The error text is taken from the JSON "error" field of a failed reply.
        assertEquals("already there", e.errorText)
        status = 500
        reply = "<html>oops</html>"
        val e2 = runCatching { transport.call("GET", "/v1/records") }.exceptionOrNull() as WireError
        assertEquals(500, e2.status)
        // A body that is not JSON keeps the status but gives a null error text.
        assertNull(e2.errorText)
    }

    @Test fun cleartextIsRefusedUnlessAllowed() {
        // Plain http base URLs are refused unless allowCleartext is passed.
        assertTrue(runCatching { HttpTransport(base, base, { null }) }.exceptionOrNull() is IllegalArgumentException)
    }
}
