// Stands in for the Plane, the being's cloud server: a plain HTTPS server on localhost for the routes the app calls.
package app.being.plane

import app.being.core.Action
import app.being.core.Approval
import app.being.core.DeviceAttestation
import app.being.core.DeviceKeys
import app.being.core.FakeCloud
import app.being.core.FeedItem
import app.being.core.Method
import app.being.core.OwnerChallenges
import app.being.core.PasskeyAssertion
import app.being.core.Shown
import app.being.core.Wire
import app.being.core.WireError
import app.being.host.CredentialStandIn
import com.sun.net.httpserver.HttpExchange
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Stands in for the Plane, the being's cloud server (which commands the owner's devices). A plain
 * stand-in: an HTTPS server on localhost for one owner, answering only the routes the app calls.
 * The routes `FakeCloud` serves (approvals, records, chain, stop, propose, reply, device nonces,
 * commands, outcomes, screen grants) go to a `FakeCloud` and follow its rules; the passkey
 * session, Google sign-in, owner registration, this phone's key, the feed and the channels are
 * answered here. Every route after the session needs its bearer token.
 *
 * It also serves the remote-config envelope a test sets in [config]. Start it with [start] (after
 * [PlaneTls.trust]), seed it with [seedApproval], [post], [queueCommand] or [cloud], and [stop] it.
 */
class Plane(
    /** The owner's user id on this Plane; Google sign-in answers it for [ownerEmail]. */
    val owner: String = "owner",
    val ownerEmail: String = "owner@localhost",
    /** The key Google's ID tokens are checked with: here the Credential Manager stand-in's issuer. */
    private val googleKey: PublicKey = CredentialStandIn.googleIssuer.public,
    val googleClientId: String = "being-test.apps.localhost",
    val rpId: String = "localhost",
    val port: Int = System.getProperty("plane.port", "8443").toInt(),
    /** The code that lets the owner register their passkey once. */
    val setupCode: String = "%06d".format(SecureRandom().nextInt(1_000_000)),
) {
    val cloud = FakeCloud(owner)
    val url: String get() = "https://localhost:$port"

    private val random = SecureRandom()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    private var passkey: PlanePasskeys.Key? = null
    private val sessions = HashSet<String>()
    private val sessionNonces = HashMap<String, Instant>()
    private val signinNonces = HashMap<String, Instant>()
    /** Device nonces handed out by FakeCloud and not used yet by a register or revoke. */
    private val deviceNonces = HashSet<String>()
    /** This owner's devices: id -> key (SubjectPublicKeyInfo), while not revoked. */
    private val devices = LinkedHashMap<String, ByteArray>()
    private val revoked = HashSet<String>()
    private val feed = mutableListOf<FeedItem>()
    private val channels = Channels()

    fun start(): Plane = synchronized(this) {
        check(server == null) { "the Plane is running" }
        // Headers and body go out as separate writes: without TCP_NODELAY each answer waits on a delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true")
        pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "plane").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(PlaneTls.server)
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        this
    }

    fun stop() = synchronized(this) {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    // ---- seeding, for tests and the start ----------------------------------

    /** A question for the owner (FakeCloud's own seed), announced in the feed as an ask or money card. */
    fun seedApproval(text: String, action: Action, method: Method, shown: Shown? = null, suspicious: Boolean = false): Approval =
        synchronized(this) {
            val a = runBlocking { cloud.seedApproval(action, method, shown, suspicious) }
            post(if (method == Method.PASSKEY) "money" else "ask", text, a.id)
            a
        }

    /** While set, feed reads wait for it (a slow network), outside the Plane's lock. */
    @Volatile var feedHeld: CountDownLatch? = null

    /** A feed item from the being. */
    fun post(kind: String, text: String, approvalId: String? = null, proof: List<String>? = null): FeedItem =
        synchronized(this) {
            FeedItem("feed-${feed.size + 1}", Instant.now().toString(), kind, text, approvalId, proof).also { feed += it }
        }

    /** A command for the owner's devices (FakeCloud's queue). */
    fun queueCommand(commandId: String, action: Action, token: String = hex(8)) =
        synchronized(this) { runBlocking { cloud.queueCommand(commandId, action, token) } }

    /** The signed remote-config envelope served at /app/config.json; none answers 404. */
    @Volatile var config: String? = null

    /** Ends every session, so the next call is signed out. */
    fun endSessions() = synchronized(this) { sessions.clear() }

    /** The owner removed [deviceId] from elsewhere: from now on the Plane refuses it as revoked. */
    fun revokeDevice(deviceId: String) = synchronized(this) { devices -= deviceId; revoked += deviceId }

    // ---- HTTP ---------------------------------------------------------------

    private fun handle(x: HttpExchange) {
        if (x.requestMethod == "GET" && x.requestURI.rawPath == "/app/config.json") {
            // The envelope goes out byte for byte: its signature covers it.
            val bytes = config?.toByteArray()
            x.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            x.responseBody.use { if (bytes != null) it.write(bytes) }
            return
        }
        val (status, answer) = try {
            val text = x.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val body = if (text.isBlank()) null else Wire.json.parseToJsonElement(text) as? JsonObject
                ?: throw refuse(400, "the body is not an object")
            val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (x.requestURI.rawPath == "/plane/feed") feedHeld?.await(10, TimeUnit.SECONDS)
            synchronized(this) { 200 to route(x.requestMethod, x.requestURI.rawPath, x.requestURI.rawQuery, body, bearer) }
        } catch (e: WireError) {
            e.status to (e.body ?: JsonNull)
        } catch (e: IllegalArgumentException) {
            400 to error(e.message ?: "bad request")
        } catch (e: Exception) {
            500 to error("the Plane failed")
        }
        val bytes = Wire.json.encodeToString(JsonElement.serializer(), answer).toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, rawQuery: String?, b: JsonObject?, bearer: String?): JsonElement {
        val query = rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = b ?: JsonObject(emptyMap())
        when {
            method == "GET" && path == "/healthz" -> return buildJsonObject { put("ok", true) }
            method == "POST" && path == "/v1/session/challenge" ->
                return buildJsonObject { put("nonce", issue(sessionNonces)) }
            method == "POST" && path == "/v1/session" -> return session(body)
            method == "POST" && path == "/plane/signin/nonce" -> return buildJsonObject { put("nonce", issue(signinNonces)) }
            method == "POST" && path == "/plane/signin/google" -> return google(body)
            method == "POST" && path == "/v1/owner/register" -> return register(body)
        }
        if (bearer == null || bearer !in sessions) throw refuse(401, "signed out")
        val user = query["user"] ?: str(body, "user")
        if (user != null && user != owner) throw refuse(403, "not this owner")
        val full = path + (rawQuery?.let { "?$it" } ?: "")
        val device = path.removePrefix("/v1/devices/").takeIf { path.startsWith("/v1/devices/") }
        return when {
            method == "GET" && path == "/plane/feed" -> feedAfter(query["since"])
            method == "GET" && path == "/plane/channels" -> channels.json()
            method == "POST" && path.startsWith("/plane/channels/") -> channels.change(path.removePrefix("/plane/channels/"), body)
            method == "POST" && path == "/v1/devices" -> addDevice(body)
            method == "GET" && path == "/v1/devices" -> JsonArray(devices.map { (id, key) ->
                buildJsonObject { put("device_id", id); put("key_id", DeviceKeys.keyId(key)) }
            })
            method == "GET" && path == "/v1/devices/nonce" -> cloud(method, full, null).also {
                deviceNonces += it.jsonObject.getValue("nonce").jsonPrimitive.content
            }
            method == "DELETE" && device != null && '/' !in device -> revoke(decode(device), body)
            method == "POST" && device != null && device.endsWith("/screen") -> {
                val id = decode(device.removeSuffix("/screen"))
                if (id !in devices) throw refuse(404, "no such device")
                // A grant's nonce must be one this Plane handed out and not used yet; FakeCloud spends it too.
                if (body["on"]?.jsonPrimitive?.booleanOrNull == true && str(body, "nonce")?.let(deviceNonces::remove) != true)
                    throw refuse(403, "stale nonce")
                cloud(method, full, body)
            }
            path == "/plane/device/commands" || path == "/plane/device/outcome" -> {
                val id = query["device_id"] ?: str(body, "device_id")
                if (id in revoked) throw refuse(403, "revoked")
                if (id !in devices) throw refuse(404, "no such device")
                cloud(method, full, b)
            }
            else -> cloud(method, full, b)
        }
    }

    /** FakeCloud's routes, by its rules. */
    private fun cloud(method: String, path: String, body: JsonElement?): JsonElement = try {
        runBlocking { cloud.call(method, path, body) }
    } catch (e: IllegalArgumentException) {
        if (e.message?.startsWith("the fake cloud has no route") == true) throw refuse(404, "no route") else throw e
    }

    // ---- the passkey session --------------------------------------------

    private fun session(b: JsonObject): JsonElement {
        val nonce = str(b, "nonce") ?: throw refuse(400, "no nonce")
        if (!spend(sessionNonces, nonce)) throw refuse(401, "stale nonce")
        val key = passkey ?: throw refuse(401, "no passkey registered")
        if (str(b, "user") != owner) throw refuse(401, "not this owner")
        if (!PlanePasskeys.verify(rpId, OwnerChallenges.session(owner, nonce), key, assertion(b)))
            throw refuse(401, "the passkey did not sign")
        return buildJsonObject { put("session", hex(32).also { sessions += it }) }
    }

    private fun register(b: JsonObject): JsonElement {
        if (str(b, "user") != owner) throw refuse(403, "not this owner")
        if (passkey != null) throw refuse(409, "already registered")
        val code = str(b, "setup_code")?.takeIf { it == setupCode } ?: throw refuse(403, "wrong setup code")
        val att = b["passkey_attestation"] as? JsonObject ?: throw refuse(400, "no attestation")
        passkey = PlanePasskeys.register(
            rpId, OwnerChallenges.registration(owner, code),
            str(att, "credential_id") ?: "", str(att, "attestation_object") ?: "", str(att, "client_data_json") ?: "",
        )
        return buildJsonObject { put("user", owner) }
    }

    private fun ownerSigned(b: JsonObject, challenge: ByteArray) {
        val key = passkey ?: throw refuse(403, "no passkey registered")
        if (!PlanePasskeys.verify(rpId, challenge, key, assertion(b))) throw refuse(403, "the passkey did not sign")
    }

    private fun assertion(b: JsonObject): PasskeyAssertion =
        Wire.json.decodeFromJsonElement(PasskeyAssertion.serializer(), b["assertion"] ?: throw refuse(400, "no assertion"))

    // ---- Google sign-in ---------------------------------------------------

    private fun google(b: JsonObject): JsonElement {
        val parts = (str(b, "id_token") ?: "").split('.')
        if (parts.size != 3) throw refuse(400, "not an ID token")
        // ES256: the JWT carries r and s as 32 bytes each; the verifier takes them in DER.
        val rs = runCatching { DeviceKeys.unb64(parts[2]) }.getOrDefault(ByteArray(0))
        val der = if (rs.size != 64) ByteArray(0)
            else DERSequence(arrayOf(0, 32).map { ASN1Integer(BigInteger(1, rs.copyOfRange(it, it + 32))) }.toTypedArray()).encoded
        if (!DeviceKeys.verify(googleKey.encoded, "${parts[0]}.${parts[1]}".toByteArray(), DeviceKeys.b64(der)))
            throw refuse(401, "the ID token is not signed by Google")
        val claims = Wire.json.parseToJsonElement(DeviceKeys.unb64(parts[1]).toString(Charsets.UTF_8)).jsonObject
        if (str(claims, "iss") !in setOf("https://accounts.google.com", "accounts.google.com")) throw refuse(401, "wrong issuer")
        if (str(claims, "aud") != googleClientId) throw refuse(401, "wrong audience")
        if ((claims["exp"]?.jsonPrimitive?.longOrNull ?: 0) < Instant.now().epochSecond) throw refuse(401, "expired")
        if (!spend(signinNonces, str(claims, "nonce") ?: "")) throw refuse(401, "stale nonce")
        if (claims["email_verified"]?.jsonPrimitive?.booleanOrNull != true || str(claims, "email") != ownerEmail)
            throw refuse(403, "not this owner")
        return buildJsonObject {
            put("user", owner)
            put("email", ownerEmail)
            put("name", str(claims, "name") ?: "")
        }
    }

    // ---- this phone -------------------------------------------------------

    private fun addDevice(b: JsonObject): JsonElement {
        val id = str(b, "device_id") ?: throw refuse(400, "no device id")
        val publicKey = str(b, "public_key") ?: throw refuse(400, "no key")
        val nonce = str(b, "nonce") ?: throw refuse(400, "no nonce")
        if (id in devices) throw refuse(409, "already added")
        if (!deviceNonces.remove(nonce)) throw refuse(403, "stale nonce")
        val spki = DeviceKeys.unb64(publicKey)
        if (!DeviceKeys.isP256Spki(spki)) throw refuse(400, "not a P-256 key")
        val att = Wire.json.decodeFromJsonElement(DeviceAttestation.serializer(), b["attestation"] ?: throw refuse(400, "no attestation"))
        // The chain's leaf certifies this key, and the key signed the attestation challenge.
        val leaf = att.chain.firstOrNull()?.let {
            val der = DeviceKeys.unb64(it.replace('+', '-').replace('/', '_'))
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der))
        } ?: throw refuse(400, "no certificate chain")
        if (!leaf.publicKey.encoded.contentEquals(spki)) throw refuse(403, "the chain is for another key")
        if (!DeviceKeys.verify(spki, OwnerChallenges.deviceAttestation(owner, id, nonce), att.signature))
            throw refuse(403, "the key did not sign")
        ownerSigned(b, OwnerChallenges.deviceRegister(owner, id, publicKey, nonce))
        cloud.addDevice(id, publicKey)
        devices[id] = spki
        revoked -= id
        return buildJsonObject { put("device_id", id); put("key_id", DeviceKeys.keyId(spki)) }
    }

    private fun revoke(id: String, b: JsonObject): JsonElement {
        if (id !in devices) throw refuse(404, "no such device")
        val nonce = str(b, "nonce") ?: throw refuse(400, "no nonce")
        if (!deviceNonces.remove(nonce)) throw refuse(403, "stale nonce")
        ownerSigned(b, OwnerChallenges.deviceRevoke(owner, id, nonce))
        devices -= id
        revoked += id
        // FakeCloud keeps a key per id and has no removal: a fresh key that nobody holds takes
        // its place, so the old key's proofs and grants no longer verify.
        val orphan = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        cloud.addDevice(id, DeviceKeys.b64(orphan.public.encoded))
        cloud.screenGrant[id] = false
        return buildJsonObject { put("device_id", id); put("revoked", true) }
    }

    // ---- the feed ---------------------------------------------------------

    private fun feedAfter(since: String?): JsonElement {
        val from = feed.indexOfFirst { it.id == since } + 1
        return JsonArray(feed.drop(from).map { Wire.json.encodeToJsonElement(FeedItem.serializer(), it) })
    }

    // ---- the channels -----------------------------------------------------

    /** The owner's channels: which are set up, which is the main one. */
    private class Channels {
        /** Wire name -> whether reaching someone there needs an address. */
        val kinds = linkedMapOf(
            "app_push" to false, "whatsapp" to false, "sms" to false, "telegram" to true,
            "slack" to true, "email" to true, "voice_call" to false,
        )
        val status = kinds.keys.associateWithTo(LinkedHashMap()) { "not_connected" }.also { it["app_push"] = "connected" }
        val address = HashMap<String, String>()
        var phone: String? = null
        var whatsapp: Boolean? = null
        var primary = "sms"
        var ownerPicked = false

        fun usable(k: String) = status[k] == "pending" || status[k] == "connected"

        fun change(op: String, b: JsonObject): JsonElement {
            if (op == "setup") {
                val p = str(b, "phone")
                if (p == null || !Regex("^\\+[1-9]\\d{6,14}$").matches(p)) throw refuse(400, "not a phone number")
                val wa = b["whatsapp"]?.jsonPrimitive?.booleanOrNull ?: false
                phone = p
                whatsapp = wa
                status["sms"] = "pending"
                status["voice_call"] = "pending"
                status["whatsapp"] = if (wa) "pending" else "unavailable"
                if (!ownerPicked) primary = if (wa) "whatsapp" else "sms"
                return json()
            }
            val kind = str(b, "kind")?.takeIf { it in kinds } ?: throw refuse(400, "no such channel")
            when (op) {
                "connect" -> {
                    val a = str(b, "address")
                    if (kinds.getValue(kind) && a.isNullOrBlank()) throw refuse(400, "an address is needed")
                    status[kind] = "connected"
                    if (a != null) address[kind] = a
                }
                "disconnect" -> {
                    if (kind == "app_push") throw refuse(400, "the app stays connected")
                    status[kind] = "not_connected"
                    address -= kind
                    if (primary == kind) {
                        primary = listOf("whatsapp", "sms").firstOrNull { usable(it) } ?: "app_push"
                        ownerPicked = false
                    }
                }
                "primary" -> {
                    if (kind == "voice_call") throw refuse(409, "PLAN_REQUIRED")
                    if (!usable(kind)) throw refuse(409, "NOT_CONNECTED")
                    primary = kind
                    ownerPicked = true
                }
                else -> throw refuse(404, "no route")
            }
            return json()
        }

        fun json(): JsonElement = buildJsonObject {
            phone?.let { put("phone", it) }
            whatsapp?.let { put("whatsapp_on_phone", it) }
            put("primary", primary)
            put("primary_source", if (ownerPicked) "owner" else "plan")
            putJsonObject("channels") {
                for ((k, s) in status) putJsonObject(k) {
                    put("status", s)
                    address[k]?.let { put("address", it) }
                }
            }
        }
    }

    // ---- helpers ----------------------------------------------------------

    /** A single-use nonce, good for five minutes. */
    private fun issue(into: HashMap<String, Instant>): String = hex(16).also { into[it] = Instant.now().plusSeconds(300) }

    private fun spend(from: HashMap<String, Instant>, nonce: String): Boolean =
        from.remove(nonce)?.isAfter(Instant.now()) ?: false

    private fun hex(n: Int) = ByteArray(n).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private companion object {
        fun str(o: JsonObject, key: String): String? = (o[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
        fun refuse(status: Int, why: String) = PlanePasskeys.refuse(status, why)
        fun error(why: String): JsonElement = buildJsonObject { put("error", why) }
    }
}
