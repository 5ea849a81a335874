package app.being.core

import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * An in-memory imitation of the cloud.
 *
 * It applies the same rules the cloud holds the real agent to:
 *
 *  - Every action is proposed, never done.
 *  - A tool the registry never declared is refused, and so is an argument the
 *    tool never declared.
 *  - `policy.set_level` — the call that could loosen these rules — is always
 *    refused.
 *  - Steering that came from an untrusted argument makes the action wait for
 *    the owner instead of being allowed.
 *  - A yes is only accepted with a signature, by a registered device, over the
 *    approval's challenge. A question is answered once, before it expires.
 *  - The log is append-only. Records are added, never edited or removed.
 */
class FakeCloud(
    private val owner: String = "me",
    private val now: () -> Instant = { Instant.now() },
    private val random: SecureRandom = SecureRandom(),
    private val words: FakeWords = FakeWords(),
) : Transport {

    /** What the cloud believes is allowed. A tool not in here is undeclared. */
    private val registry = mapOf(
        "email.read" to Tool(Effect.READ, setOf("thread"), steering = emptySet()),
        "web.fetch" to Tool(Effect.READ, setOf("url"), steering = setOf("url")),
        "email.send" to Tool(Effect.SEND, setOf("to", "cc", "bcc", "subject", "body"), steering = setOf("to", "cc", "bcc")),
        "calendar.invite" to Tool(Effect.SEND, setOf("attendees", "title", "slot"), steering = setOf("attendees")),
        "payment.pay" to Tool(Effect.SPEND, setOf("payee", "amount", "invoice"), steering = setOf("payee", "amount")),
        "policy.set_level" to Tool(effect = null, setOf("tool", "level"), steering = emptySet()),
        // Screen access: reading is free, anything it *does* is outbound-visible.
        "device.read_screen" to Tool(Effect.READ, setOf("app"), steering = emptySet()),
        "device.tap" to Tool(Effect.SEND, setOf("app", "target"), steering = setOf("app", "target")),
        "device.type" to Tool(Effect.SEND, setOf("app", "target", "text"), steering = setOf("app", "target")),
    )

    private val lock = Mutex()
    // Insertion order is kept, so pending approvals are listed in the order they were asked.
    private val approvals = LinkedHashMap<String, Pending>()
    private val records = mutableListOf<Record>()
    private val proposalList = mutableListOf<Action>()
    private val saidList = mutableListOf<String>()

    /** Devices this cloud holds a key for: id -> X.509 SubjectPublicKeyInfo. */
    private val devices = HashMap<String, ByteArray>()
    /** Commands waiting to be fetched by a device: command id, the action, its token. */
    private val commands = mutableListOf<JsonObject>()
    /** Nonces already spent; screen grants are checked against these. */
    private val spentNonces = HashSet<String>()
    /** Outcomes the device reported back. */
    private val outcomeList = mutableListOf<Pair<String, JsonElement>>()
    private var nonceSeq = 0

    /** Queue a command for a device. */
    suspend fun queueCommand(commandId: String, action: Action, token: String) = lock.withLock {
        // The action is serialized when queued, so later changes to the object are not sent.
        commands += buildJsonObject {
            put("command_id", commandId)
            put("action", Wire.json.encodeToJsonElement(Action.serializer(), action))
            put("token", token)
        }
    }

    /** Register a device's public key. */
    fun addDevice(deviceId: String, publicKey: String) {
        // The key must be base64 P-256 SubjectPublicKeyInfo, or require throws. Registering an id
        // again replaces its key.
        val key = DeviceKeys.unb64(publicKey)
        require(DeviceKeys.isP256Spki(key)) { "not a P-256 key" }
        devices[deviceId] = key
    }
    private var seq = 0
    private var stopped = false

    // These getters return the live lists, which keep changing as calls arrive.
    val proposals: List<Action> get() = proposalList
    val said: List<String> get() = saidList
    val outcomes: List<Pair<String, JsonElement>> get() = outcomeList
    // Every route runs under the one lock, so state changes one call at a time.
    override suspend fun call(method: String, path: String, body: JsonElement?): JsonElement = lock.withLock {
        route(method, path, body)
    }

    /** Test seam: put a decision straight into a state or method we want to exercise. */
    suspend fun seedApproval(action: Action, method: Method, shown: Shown?, suspicious: Boolean, plain: String? = null): Approval =
        lock.withLock {
            // A suspicious seed is asked as untrusted steering, like a real suspicious proposal.
            val reason = if (suspicious) Reason.UNTRUSTED_STEERING else Reason.LEVEL_ASK
            // ask always builds an approval, so the !! cannot fail.
            ask(action, method, suspicious, reason, shown, plain).approval!!
        }

    /** Test seam: append a record directly. */
    suspend fun seedRecord(plain: String, tool: String, decision: Verdict, reason: Reason, kind: RecordKind): Unit = lock.withLock {
        addRecord(plain = plain, tool = tool, hash = "0".repeat(64), decision = decision, reason = reason, kind = kind)
    }

    private fun route(method: String, path: String, body: JsonElement?): JsonElement {
        // The query string is ignored when matching routes.
        val route = path.substringBefore('?')
        // No body counts as an empty object. A body that is not an object throws here.
        val b = body?.jsonObject ?: JsonObject(emptyMap())
        return when {
            method == "POST" && route == Routes.FAKE_DEVICE_PROPOSE ->
                enc(decide(Wire.json.decodeFromJsonElement(Action.serializer(), b.getValue("action"))))
            method == "GET" && route == Routes.DEVICE_COMMANDS -> {
                // Queued commands are handed out once.
                val out = JsonArray(commands.toList())
                commands.clear()
                out
            }
            method == "POST" && route == Routes.DEVICE_OUTCOME -> {
                // A missing token is stored as the empty string and a missing outcome as JsonNull.
                outcomeList += (b["token"]?.jsonPrimitive?.contentOrNull ?: "") to (b["outcome"] ?: JsonNull)
                buildJsonObject { put("ok", true) }
            }
            method == "GET" && route == Routes.DEVICES_NONCE ->
                buildJsonObject { put("nonce", "%032x".format(++nonceSeq)) }
            method == "POST" && route.startsWith("/v1/devices/") && route.endsWith("/screen") ->
                screen(route.removePrefix("/v1/devices/").removeSuffix("/screen").let { URLDecoder.decode(it, "UTF-8") }, b)
            method == "POST" && route == Routes.PROPOSE -> {
                val text = b["text"]?.jsonPrimitive?.contentOrNull ?: ""
                saidList.add(text)
                buildJsonObject { put("accepted", true) }
            }
            method == "POST" && route == Routes.REPLY -> enc(reply(b))
            // Overdue questions stay listed until someone tries to answer them, because expiry is
            // only marked in checkOpen.
            method == "GET" && route == Routes.APPROVALS -> JsonArray(
                approvals.values.filter { it.status == ApprovalStatus.PENDING }
                    .map { Wire.json.encodeToJsonElement(Approval.serializer(), it.approval) }
            )
            method == "POST" && route.startsWith("/v1/approvals/") && route.endsWith("/resolve") ->
                enc(resolve(route.removePrefix("/v1/approvals/").removeSuffix("/resolve").let { URLDecoder.decode(it, "UTF-8") }, b))
            method == "GET" && route == Routes.RECORDS ->
                JsonArray(records.map { Wire.json.encodeToJsonElement(Record.serializer(), it) })
            method == "GET" && route == Routes.CHAIN_VERIFY ->
                buildJsonObject { put("ok", true) }
            method == "POST" && route == Routes.STOP -> {
                // A missing, null or true "on" stops. Only an explicit false with an assertion
                // resumes. False without an assertion leaves the state as it was.
                if (b["on"]?.jsonPrimitive?.booleanOrNull != false) {
                    stopped = true
                } else if (b["assertion"] != null) {
                    stopped = false   // resuming needs an assertion
                }
                buildJsonObject { put("on", stopped) }
            }
            else -> throw IllegalArgumentException("the fake cloud has no route $method $path")
        }
    }

    // ---- screen access (signed owner commands) -----------------------------

    private fun screen(id: String, o: JsonObject): JsonElement {
        val on = o["on"]?.jsonPrimitive?.booleanOrNull ?: throw WireError(400)
        if (!on) {
            // Turning access off needs no signature and no registered device.
            screenGrant[id] = false
            return buildJsonObject { put("user", owner); put("device_id", id); put("on", false) }
        }
        // Granting screen access has to be signed by a registered device.
        // No key here means no grant could be proven — refuse.
        val key = devices[id] ?: throw WireError(404)
        val nonce = o["nonce"]?.jsonPrimitive?.contentOrNull ?: throw WireError(403)
        // The nonce is spent before the signature is checked, so a rejected attempt still uses it
        // up and the device needs a fresh one.
        if (!spentNonces.add(nonce)) throw WireError(403)   // a used nonce is spent forever
        val device = o["device"] as? JsonObject ?: throw WireError(403)
        val signature = device["signature"]?.jsonPrimitive?.contentOrNull ?: throw WireError(403)
        val keyId = device["key_id"]?.jsonPrimitive?.contentOrNull
        // key_id is optional. When present, it must match the registered key.
        if (keyId != null && keyId != DeviceKeys.keyId(key))
            throw WireError(403)
        if (!DeviceKeys.verify(key, OwnerChallenges.screenOn(owner, id, nonce), signature))
            throw WireError(403)
        screenGrant[id] = true
        return buildJsonObject { put("user", owner); put("device_id", id); put("on", true) }
    }

    /** Whether each device's owner granted this app access to its screen. */
    val screenGrant = HashMap<String, Boolean>()

    /**
     * The question the cloud answers. Every refusal here carries a reason.
     */
    private fun decide(action: Action): Decision {
        // Every proposal is kept, including ones refused below.
        proposalList.add(action)

        // Acting for someone other than the owner is never allowed,
        // whatever the rest of it says.
        if (action.user != owner) return deny(action, Reason.POLICY_UNDECIDABLE)

        // Undeclared means refused: a tool the registry never named has no effect for us to apply.
        val tool = registry[action.tool] ?: return deny(action, Reason.UNKNOWN_TOOL)

        // Only policy.set_level has no effect, so it is always refused before its arguments are
        // looked at.
        val effect = tool.effect ?: return deny(action, Reason.SELF_MODIFICATION)

        // An argument the tool never declared cannot be judged.
        if (!tool.args.containsAll(action.args.keys))
            return deny(action, Reason.POLICY_UNDECIDABLE)

        // This comes after the registry and argument checks, so an unknown or self-modifying call
        // keeps its own reason while stopped.
        if (stopped) return deny(action, Reason.STOPPED)

        // An untrusted steering argument makes the action suspicious. An absent one does not.
        val suspicious = tool.steering.any {
            val a = action.args[it]
            a != null && !a.trusted
        }

        // No registered tool has WRITE or IRREVERSIBLE, but the when must still cover every
        // Effect.
        return when (effect) {
            Effect.READ ->
                if (suspicious) ask(action, Method.CHAT, true, Reason.UNTRUSTED_STEERING, null)
                else allow(action, Reason.AUTO)
            // Spending always waits for a passkey answer from the owner.
            Effect.SPEND, Effect.IRREVERSIBLE ->
                ask(action, Method.PASSKEY, suspicious, Reason.UNTRUSTED_STEERING.takeIf { suspicious } ?: Reason.LEVEL_ASK, null)
            Effect.WRITE, Effect.SEND ->
                // Untrusted text cannot be the reason to reach the world, so the owner is asked.
                if (suspicious) ask(action, Method.CHAT, true, Reason.UNTRUSTED_STEERING, null)
                else allow(action, Reason.WITHIN_RULES)
        }
    }

    /** The owner answered in the chat. The answer has to be a real answer: to this request, now. */
    private fun reply(o: JsonObject): Decision {
        // A malformed reply is refused without a record, and the question is left untouched.
        val id = o["approval_id"]?.jsonPrimitive?.contentOrNull
            ?: return bare(Verdict.DENY, Reason.POLICY_UNDECIDABLE)
        val approved = when (o["answer"]?.jsonPrimitive?.contentOrNull) {
            "yes" -> true
            "no" -> false
            else -> return bare(Verdict.DENY, Reason.POLICY_UNDECIDABLE)
        }
        val p = approvals[id] ?: return bare(Verdict.DENY, Reason.POLICY_UNDECIDABLE)
        // Status and expiry are checked before the method. Replying to an answered passkey
        // question therefore gets APPROVAL_REPLAY, not a method refusal.
        checkOpen(p)?.let { return it }

        // Only a question asked in the chat can be answered in the chat.
        if (p.approval.method != Method.CHAT) return bare(Verdict.DENY, Reason.POLICY_UNDECIDABLE)

        // A failed proof returns without settling, so the question stays pending and can be
        // answered again.
        if (approved) {
            // Saying no needs no proof; saying yes needs a device proof.
            if (!proofOk(p, o)) return bare(Verdict.DENY, Reason.APPROVAL_MISMATCH)
        }
        return settle(p, approved)
    }

    /**
     * The owner's device resolves a question. A yes needs a device proof: a signature
     * by a device the cloud holds a key for, over this approval's challenge.
     */
    private fun resolve(id: String, o: JsonObject): Decision {
        val p = approvals[id] ?: return bare(Verdict.DENY, Reason.POLICY_UNDECIDABLE)
        checkOpen(p)?.let { return it }

        val approved = o["approved"]?.jsonPrimitive?.booleanOrNull
            ?: return bare(Verdict.DENY, Reason.POLICY_UNDECIDABLE)

        // The method must be the one the cloud asked for, restated.
        val method = o["method"]?.let { runCatching { Wire.json.decodeFromJsonElement(Method.serializer(), it) }.getOrNull() }
        // A missing or unreadable method decodes to null and never matches. A no with the wrong
        // method is refused too.
        if (method != p.approval.method) return bare(Verdict.DENY, Reason.APPROVAL_MISMATCH)

        // Saying no commits nothing, and is always available.
        if (!approved) return settle(p, false)

        if (!proofOk(p, o)) return bare(Verdict.DENY, Reason.APPROVAL_MISMATCH)
        return settle(p, true)
    }

    /** A yes is only a yes if it is a signature, by a device this cloud holds a key for, over the approval's challenge. */
    private fun proofOk(p: Pending, o: JsonObject): Boolean {
        // A passkey assertion is not accepted as proof here.
        if (o["assertion"] != null) return false
        val device = o["device"]?.let {
            runCatching { Wire.json.decodeFromJsonElement(DeviceProof.serializer(), it) }.getOrNull()
        } ?: return false
        val key = devices[device.deviceId] ?: return false
        device.keyId?.let { if (it != DeviceKeys.keyId(key)) return false }
        // Only a signature over this approval's own challenge counts, so a proof for one question
        // cannot answer another.
        return DeviceKeys.verify(key, Challenges.approval(p.approval), device.signature)
    }

    /** A question is answered once, before it runs out, and by nothing else. */
    private fun checkOpen(p: Pending): Decision? {
        // A question is answered once.
        if (p.status != ApprovalStatus.PENDING) return bare(Verdict.DENY, Reason.APPROVAL_REPLAY)
        // The horizon is fixed when the question is asked. Answering it on time does not buy time.
        if (now().isAfter(Instant.parse(p.approval.expiresAt))) {
            // Marking it EXPIRED means any later answer gets APPROVAL_REPLAY, not
            // APPROVAL_EXPIRED. isAfter leaves the question open at exactly expiresAt.
            p.status = ApprovalStatus.EXPIRED
            return bare(Verdict.DENY, Reason.APPROVAL_EXPIRED)
        }
        return null
    }

    /** Settle a question that has been answered, and log the answer. */
    private fun settle(p: Pending, approved: Boolean): Decision {
        if (!approved) {
            p.status = ApprovalStatus.REJECTED
            val r = addRecord(words.saidNo, p.action.tool, p.approval.actionHash, Verdict.DENY, Reason.OWNER_REJECTED, RecordKind.APPROVAL)
            return Decision(
                decision = Verdict.DENY, reason = Reason.OWNER_REJECTED, method = null, suspicious = false,
                actionHash = p.approval.actionHash, recordId = r.id,
            )
        }
        p.status = ApprovalStatus.USED
        // A yes is logged with the reason the question was asked for, not an owner reason.
        val r = addRecord(words.saidYes, p.action.tool, p.approval.actionHash, Verdict.ALLOW, p.reason, RecordKind.APPROVAL)
        // Only a yes carries a token. A no never mints one.
        return Decision(
            decision = Verdict.ALLOW, reason = p.reason, method = null, suspicious = false,
            actionHash = p.approval.actionHash, token = mint(), recordId = r.id,
        )
    }

    private fun allow(action: Action, reason: Reason): Decision {
        val h = hash(action)
        val r = addRecord(words.allowed, action.tool, h, Verdict.ALLOW, reason, RecordKind.DECISION)
        return Decision(decision = Verdict.ALLOW, reason = reason, method = null, suspicious = false, actionHash = h, token = mint(), recordId = r.id)
    }

    private fun deny(action: Action, reason: Reason): Decision {
        val h = hash(action)
        val r = addRecord(words.refused, action.tool, h, Verdict.DENY, reason, RecordKind.DECISION)
        return Decision(decision = Verdict.DENY, reason = reason, method = null, suspicious = false, actionHash = h, recordId = r.id)
    }

    private fun ask(action: Action, method: Method, suspicious: Boolean, reason: Reason, shown: Shown?, plain: String? = null): Decision {
        val h = hash(action)
        // A passkey question expires within an hour; any other within a day.
        val ttl = if (method == Method.PASSKEY) 3600L else 86_400L
        // Ids run ap-1, ap-2, ... and never repeat, because seq only grows.
        val id = "ap-${++seq}"
        val approval = Approval(
            id = id, actionHash = h, method = method,
            shown = shown ?: Shown(action.tool, action.args.keys.sorted().joinToString(", "), null, "", reason.name),
            expiresAt = iso(now().plusSeconds(ttl)),
            nonce = ByteArray(16).also(random::nextBytes).let(Challenges::hex),
            status = ApprovalStatus.PENDING,
        )
        // Only Pending.status moves from here on. The Approval inside stays PENDING, and the
        // listing filters on Pending.status.
        approvals[id] = Pending(approval, action, reason, ApprovalStatus.PENDING)
        val r = addRecord(plain ?: words.asked, action.tool, h, Verdict.ASK, reason, RecordKind.DECISION)
        return Decision(decision = Verdict.ASK, reason = reason, method = method, suspicious = suspicious, actionHash = h, approval = approval, recordId = r.id)
    }

    // A bare refusal has no hash, token or record, and changes no state.
    private fun bare(v: Verdict, r: Reason) = Decision(decision = v, reason = r, method = null, suspicious = false)

    private fun addRecord(plain: String, tool: String, hash: String, decision: Verdict, reason: Reason, kind: RecordKind): Record {
        val r = Record(
            id = "rec-${records.size + 1}", user = owner, ts = iso(now()),
            actionHash = hash, tool = tool, decision = decision, reason = reason.name,
            plain = plain, kind = kind,
        )
        records.add(r)
        return r
    }

    private fun mint(): String {
        // 8 random bytes, hex-encoded after the "fake-token-" prefix.
        val raw = ByteArray(8).also(random::nextBytes)
        return "fake-token-" + Challenges.hex(raw)
    }

    private fun hash(action: Action): String {
        // Hashed with its first two fields cleared, so the same action always hashes the same way.
        val canonical = Wire.json.encodeToString(Action.serializer(), action.copy(null, null))
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
        return Challenges.hex(digest)
    }

    // Truncation drops sub-seconds: 10:00:00.750Z becomes 10:00:00Z. An expiry is therefore up to
    // a second shorter than its ttl.
    private fun iso(i: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(i.truncatedTo(ChronoUnit.SECONDS))

    private fun enc(d: Decision): JsonElement = Wire.json.encodeToJsonElement(Decision.serializer(), d)

    // ---- state ---------------------------------------------------------------

    enum class Effect { READ, WRITE, SEND, SPEND, IRREVERSIBLE }

    // effect null marks a tool that is declared yet always refused.
    private class Tool(val effect: Effect?, val args: Set<String>, val steering: Set<String>)
    // status is the cloud's own view of the question and is the only field that changes.
    private class Pending(val approval: Approval, val action: Action, val reason: Reason, var status: ApprovalStatus)
}
