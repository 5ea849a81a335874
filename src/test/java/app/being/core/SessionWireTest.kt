/*
 * Runs SessionApi.open and WireSession calls through HttpTransport against an in-process
 * HttpServer on loopback, and checks which WireResult each status and body becomes. The handler
 * records every request path and always answers the challenge route with a fixed nonce. Every
 * other route gets whatever answer() last stored in status and reply. Each call therefore depends
 * on the answer set just before it, so the calls run strictly in order.
 */
package app.being.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** SessionApi and WireSession over HttpTransport against a small local server: how each refusal comes back. */
class SessionWireTest {
    /** What /v1/session and the session routes answer; the challenge always gives a nonce. */
    private var status = 200
    private var reply = ""
    private val paths = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, which the transport reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            paths += ex.requestURI.path
            // The challenge route always succeeds, so open gets past it and the second reply is
            // the one under test.
            val (code, text) = if (ex.requestURI.path == "/v1/session/challenge") 200 to """{"nonce":"n1"}""" else status to reply
            val bytes = text.toByteArray()
            // An empty body is declared as length -1, which HttpServer sends as no body; 0 would
            // mean chunked encoding.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        start()
    }
    private val transport = HttpTransport("http://127.0.0.1:${server.address.port}", "http://127.0.0.1:${server.address.port}", { "tok" }, allowCleartext = true)
    private val signs = object : OwnerPasskey {
        override suspend fun assert(challenge: ByteArray) = PasskeyAssertion("cred", "sig")
    }

    @After fun stop() = server.stop(0)

    private fun answer(code: Int, body: String) { status = code; reply = body }

    @Test fun theSessionMapsEachRefusal_aBadBodyIsRefused_aMissingPasskeySendsNothing() = runBlocking {
        val api = SessionApi(transport)
        val got = listOf(401 to "", 409 to "", 429 to "", 503 to "<html>down</html>", 403 to """{"error":"not this owner"}""",
            200 to """{"token":"x"}""", 200 to "<html>").map { (code, body) -> answer(code, body); api.open("owner", signs) }
        assertEquals(listOf(WireResult.SignedOut, WireResult.AlreadyAdded, WireResult.Busy, WireResult.Unreachable,
            WireResult.Refused(403, "not this owner")), got.take(5))
        // Both 200 replies, one without a session field and one not JSON, come back as Refused
        // with status 0.
        assertTrue(got.drop(5).all { it is WireResult.Refused && it.status == 0 })
        answer(200, """{"session":"s1"}""")
        assertEquals(WireResult.Ok("s1"), api.open("owner", signs))
        paths.clear()
        assertEquals(WireResult.NeedsPasskey, api.open("owner", object : OwnerPasskey { override suspend fun assert(challenge: ByteArray) = null }))
        // A passkey returning null stops open after the challenge, so no further request reaches
        // the server.
        assertEquals(listOf("/v1/session/challenge"), paths)
        server.stop(0)
        // With the server stopped the connection fails, which maps to Unreachable.
        assertEquals(WireResult.Unreachable, api.open("owner", signs))
    }

    @Test fun wireSessionThrowsTheStatus_aListThatIsNotOneIsRefused_aReplyThatIsNoDecisionIsSent() = runBlocking {
        val session = WireSession(transport, "owner", deviceId = "phone-1")
        val got = listOf(401 to "", 429 to "", 500 to "", 200 to """{"approvals":[]}""")
            .map { (code, body) -> answer(code, body); wireResult { session.pendingApprovals() } }
        // Here 500 with an empty body maps to Unreachable, as 503 did in open.
        assertEquals(listOf(WireResult.SignedOut, WireResult.Busy, WireResult.Unreachable), got.take(3))
        assertTrue(got[3] is WireResult.Refused && (got[3] as WireResult.Refused).status == 0)
        answer(200, """{"accepted":true}""")
        val sent = session.replyToAsk("a1", Answer.No)
        // An accepted reply yields the ASK verdict with reason "sent", whatever answer was given.
        assertEquals(Verdict.ASK to "sent", sent.decision to sent.reasonText)
        answer(409, """{"error":"answered"}""")
        // A 409 on a second reply to the same id maps to AlreadyAdded.
        assertEquals(WireResult.AlreadyAdded, wireResult { session.replyToAsk("a1", Answer.No) })
    }
}
