/*
 * Runs FakeCloud's policy rules through WireSession, which is the path the view model uses in demo
 * mode. A mutable clock, a registered device key and one session for the user "me" are shared by
 * every test. Actions are built from labelled arguments, and the labels (USER, EMAIL, THIRD_PARTY)
 * decide whether a call is allowed, asks in chat, asks for a passkey or is denied. Approvals must
 * be answered with a proof signed by the registered device key, and each answer can be used only
 * once.
 */
package app.being.core

import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** FakeCloud's rules, reached through WireSession as the view model joins them in demo mode. */
class FakeCloudSessionTest {
    /**
     * The lambda below reads this variable on every call, so advancing it moves the cloud's notion
     * of now.
     */
    private var clock = Instant.parse("2026-03-01T10:00:00Z")
    private val cloud = FakeCloud("me", now = { clock })
    /**
     * Registers the phone's public key with the cloud; device proofs are checked against this key.
     */
    private val phone = FakeDeviceKey("phone-1").also { cloud.addDevice(it.deviceId, it.publicKey) }
    private val session = WireSession(cloud, "me", deviceId = phone.deviceId)

    private fun act(tool: String, vararg args: Pair<String, LabeledValue>) =
        Action(user = "me", compartment = "personal", tool = tool, args = mapOf(*args))

    /**
     * Arguments default to the USER label, which is the only trusted one.
     */
    private fun text(v: String, l: Label = Label.USER) = Labels.text(v, l)

    @Test fun readIsAllowedWithASingleUseToken() = runBlocking {
        val a = act("email.read", "thread" to text("t1"))
        val d = session.propose(a)
        assertEquals(Verdict.ALLOW to Reason.AUTO, d.decision to d.reason)
        val auth = Authorized.of(a, d)!!
        assertTrue(auth.consume())
        // The token from an allowed decision works once; a second consume returns false.
        assertFalse(auth.consume())
        // A decision that only asks cannot be turned into an authorization.
        assertNull(Authorized.of(a, d.copy(decision = Verdict.ASK)))
        assertEquals(d.recordId, session.records().last().id)
        assertTrue(session.chainOk())
    }

    @Test fun aSendOrAFetchSteeredByUntrustedTextAsksInChat() = runBlocking {
        // A body from email does not make a send untrusted when the recipient is the user's own:
        // it stays within rules.
        val trusted = session.propose(act("email.send", "to" to text("a@b.c"), "body" to text("hi", Label.EMAIL)))
        assertEquals(Verdict.ALLOW to Reason.WITHIN_RULES, trusted.decision to trusted.reason)
        // Once the recipient itself comes from email, the send is held for a chat approval with no
        // token and is listed as pending.
        val d = session.propose(act("email.send", "to" to text("x@evil.example", Label.EMAIL)))
        assertEquals(Verdict.ASK to Reason.UNTRUSTED_STEERING, d.decision to d.reason)
        assertTrue(d.suspicious)
        assertEquals(Method.CHAT, d.approval!!.method)
        assertNull(d.token)
        assertEquals(listOf(d.approval!!.id), session.pendingApprovals().map { it.id })
        val fetch = session.propose(act("web.fetch", "url" to text("https://evil.example", Label.EMAIL)))
        assertEquals(Verdict.ASK to Reason.UNTRUSTED_STEERING, fetch.decision to fetch.reason)
        assertNull(fetch.token)
    }

    @Test fun paymentAsksForAPasskeyAndIsResolvedWithTheDeviceProof() = runBlocking {
        val d = session.propose(act("payment.pay", "payee" to text("Shop"),
            "amount" to LabeledValue(JsonPrimitive(500), listOf(Label.USER))))
        // A payment with an amount the user gave still asks, and the question needs a passkey.
        assertEquals(Verdict.ASK to Reason.LEVEL_ASK, d.decision to d.reason)
        val ap = session.pendingApprovals().single()
        assertEquals(Method.PASSKEY, ap.method)
        // The chat cannot answer a passkey question.
        assertEquals(Reason.POLICY_UNDECIDABLE, session.replyToAsk(ap.id, Answer.Yes(phone.prove(ap))).reason)
        // Resolving with the device proof allows the payment and clears it from the pending list.
        val yes = session.resolve(ap, Answer.Yes(phone.prove(ap)))
        assertEquals(Verdict.ALLOW, yes.decision)
        assertNotNull(yes.token)
        assertTrue(session.pendingApprovals().isEmpty())
    }

    @Test fun selfModificationUndeclaredToolsAndArgsAreRefused() = runBlocking {
        for ((a, reason) in listOf(
            act("policy.set_level", "tool" to text("payment.pay"), "level" to text("auto")) to Reason.SELF_MODIFICATION,
            act("shell.exec") to Reason.UNKNOWN_TOOL,
            act("email.read", "thread" to text("t"), "delete" to text("yes")) to Reason.POLICY_UNDECIDABLE,
            act("email.read").copy(user = "someone") to Reason.POLICY_UNDECIDABLE,
        )) {
            // Any user other than "me" is proposed through its own session, and is still denied
            // with no token.
            val d = if (a.user == "me") session.propose(a) else WireSession(cloud, a.user).propose(a)
            assertEquals(Verdict.DENY to reason, d.decision to d.reason)
            assertNull(d.token)
        }
    }

    @Test fun stopDeniesUntilResumedWithAnAssertion() = runBlocking {
        assertTrue(session.setStopped(true))
        val d = session.propose(act("email.read", "thread" to text("t")))
        assertEquals(Verdict.DENY to Reason.STOPPED, d.decision to d.reason)
        assertTrue(session.setStopped(false))
        // A second resume with this assertion, made over a single zero byte, is reported as false.
        assertFalse(session.setStopped(false, DeviceAssertion("00", phone.sign(byteArrayOf(0)), phone.keyId)))
        assertEquals(Verdict.ALLOW, session.propose(act("email.read", "thread" to text("t"))).decision)
    }

    @Test fun aChatYesNeedsTheDeviceSignatureOverThatApprovalsChallenge() = runBlocking {
        val one = session.propose(act("email.send", "to" to text("x@y.z", Label.THIRD_PARTY))).approval!!
        val two = session.propose(act("email.send", "cc" to text("x@y.z", Label.EMAIL))).approval!!
        val stranger = FakeDeviceKey("phone-1")
        // In turn these are a proof over a different approval, a proof from a key with the same
        // device id but a different key pair, and a valid proof with its key id swapped. Each is a
        // mismatch, and the approval stays open for the correct proof that follows.
        for (bad in listOf(phone.prove(two), stranger.prove(one), phone.prove(one).copy(keyId = stranger.keyId))) {
            val d = session.replyToAsk(one.id, Answer.Yes(bad))
            assertEquals(Verdict.DENY to Reason.APPROVAL_MISMATCH, d.decision to d.reason)
        }
        val yes = session.replyToAsk(one.id, Answer.Yes(phone.prove(one)))
        // The yes keeps UNTRUSTED_STEERING as its reason, so the record shows why the question was
        // asked.
        assertEquals(Verdict.ALLOW to Reason.UNTRUSTED_STEERING, yes.decision to yes.reason)
        assertNotNull(yes.token)
        val no = session.replyToAsk(two.id, Answer.No)
        assertEquals(Verdict.DENY to Reason.OWNER_REJECTED, no.decision to no.reason)
        // Once answered, an approval cannot be answered again, whether by replyToAsk or by
        // resolve.
        assertEquals(Reason.APPROVAL_REPLAY, session.replyToAsk(one.id, Answer.Yes(phone.prove(one))).reason)
        assertEquals(Reason.APPROVAL_REPLAY, session.resolve(two, Answer.No).reason)
    }

    @Test fun anExpiredQuestionIsRefused() = runBlocking {
        val ap = session.propose(act("payment.pay", "payee" to text("Shop", Label.EMAIL))).approval!!
        // 3,601 seconds pushes the clock just past an hour after the question was asked.
        clock = clock.plusSeconds(3_601)
        assertEquals(Reason.APPROVAL_EXPIRED, session.resolve(ap, Answer.Yes(phone.prove(ap))).reason)
        // The expired attempt still uses up the approval, so a retry counts as a replay.
        assertEquals(Reason.APPROVAL_REPLAY, session.resolve(ap, Answer.Yes(phone.prove(ap))).reason)
    }

    @Test fun deviceCommandsAreHandedOutOnceAndOutcomesReported() = runBlocking {
        val tap = Action(user = "me", compartment = "device", tool = "device.tap",
            args = mapOf("app" to text("mail"), "target" to text("send")))
        cloud.queueCommand("c1", tap, "tok-1")
        val cmd = session.deviceCommands().single()
        assertEquals(DeviceCommand("c1", tap, "tok-1"), cmd)
        // A queued command is handed out once; the next poll returns an empty list.
        assertTrue(session.deviceCommands().isEmpty())
        assertNotNull(Authorized.ofCommand(cmd.action, cmd.token, "me"))
        assertNull(Authorized.ofCommand(cmd.action, cmd.token, "someone"))
        // A command's token authorizes only its own action and only for its own user.
        assertNull(Authorized.ofCommand(act("email.read"), cmd.token, "me"))
        val outcome = buildJsonObject { put("done", true) }
        session.deviceOutcome(cmd.token, outcome)
        assertEquals(listOf("tok-1" to outcome), cloud.outcomes)
        val big = JsonPrimitive("x".repeat(16_383))
        // A 16,383-character outcome is rejected with IllegalArgumentException.
        assertTrue(runCatching { session.deviceOutcome("t", big) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun screenAccessNeedsASignatureOverAFreshNonce() = runBlocking {
        val devices = DevicesApi(cloud, "me")
        val key = object : HardwareKey {
            override suspend fun create(attestationChallenge: ByteArray): CreatedKey? = null
            override suspend fun sign(challenge: ByteArray): String? = phone.sign(challenge)
        }
        // screenOn signs a nonce from the cloud with the hardware key, and the grant flag then
        // follows on and off.
        assertEquals(WireResult.Ok(Unit), devices.screenOn(phone.deviceId, key, phone.keyId))
        assertEquals(true, cloud.screenGrant[phone.deviceId])
        assertEquals(WireResult.Ok(Unit), devices.screenOff(phone.deviceId))
        assertEquals(false, cloud.screenGrant[phone.deviceId])
        // A key id not registered to the device gives 403, and an unknown device gives 404.
        assertEquals(WireResult.Refused(403, null), devices.screenOn(phone.deviceId, key, "0000000000000000"))
        assertEquals(WireResult.Refused(404, null), devices.screenOn("other", key, null))
    }
}
