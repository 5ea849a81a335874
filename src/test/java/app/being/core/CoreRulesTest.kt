/*
 * Checks the pure rule helpers in app.being.core directly, with no Android, network or coroutine
 * setup. These helpers are approval and owner challenges, canonical JSON encoding, device key
 * encoding and signature checks, passkey JSON parsing, task state transitions, the folding of
 * errors into WireResult, and trust labels. The challenge checks rely on Jcs, since an owner
 * challenge is the SHA-256 of canonical JSON followed by the nonce. Rejected inputs are expected
 * to throw IllegalArgumentException specifically.
 */
package app.being.core

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * 64 lowercase hex characters, the length of a 32-byte digest; the nonce below is 32 hex
     * characters, or 16 bytes.
     */
    private val hash = "ab".repeat(32)
    private val nonce = "cd".repeat(16)

    /**
     * Passes only when the block throws IllegalArgumentException; returning normally or throwing
     * any other type fails the assertion.
     */
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    @Test fun approvalChallengeBindsEachPartAndTakesOnlyLowercaseHex() {
        val c = Challenges.approval("ap-1", hash, nonce)
        assertEquals(32, c.size)
        assertFalse(c.contentEquals(Challenges.approval("ap-2", hash, nonce)))
        assertFalse(c.contentEquals(Challenges.approval("ap-1", hash, "ce".repeat(16))))
        // An uppercase hash, a nonce one character too long (33), and an empty approval id are
        // each rejected.
        fails { Challenges.approval("ap-1", hash.uppercase(), nonce) }
        fails { Challenges.approval("ap-1", hash, nonce + "0") }
        fails { Challenges.approval("", hash, nonce) }
        // Bytes are printed as unsigned, two lowercase digits each: -1 becomes ff and -128 becomes
        // 80.
        assertEquals("00ff7f80", Challenges.hex(byteArrayOf(0, -1, 127, -128)))
    }

    @Test fun canonicalJsonIgnoresKeyOrderAndEscapeForms() {
        val a = Wire.json.parseToJsonElement("""{"b":"\u0041\/\u00e9","a":[1.0,1e2,-0.5e-7,1e21],"c":{"y":null,"x":true}}""")
        val b = Wire.json.parseToJsonElement("""{"c":{"x":true,"y":null},"a":[1,100,-5E-8,1000000000000000000000],"b":"A/é"}""")
        val canonical = """{"a":[1,100,-5e-8,1e+21],"b":"A/é","c":{"x":true,"y":null}}"""
        // The two inputs differ in key order and in how strings and numbers are written, yet both
        // encode to one string: keys are sorted, escapes are resolved, and numbers are written in
        // shortest form, so 1e2 becomes 100, -0.5e-7 becomes -5e-8 and 1e21 becomes 1e+21.
        assertEquals(canonical, Jcs.encode(a))
        assertEquals(canonical, Jcs.encode(b))
        assertEquals(""""q\"\\\n\t\u001f"""", Jcs.encode(JsonPrimitive("q\"\\\n\t\u001f")))
        // Small and large numbers switch to plain decimals inside the shown range: 1e-6 becomes
        // 0.000001 and 4.86e6 becomes 4860000.
        assertEquals("[0.1,123.456,0.000001,4860000]", Jcs.encode(Wire.json.parseToJsonElement("[0.1,123.456,1e-6,4.86e6]")))
    }

    @Test fun ownerChallengesHashTheCanonicalChangeWithTheNonce() {
        val one = buildJsonObject { put("user", "me"); put("purpose", "session") }
        val other = buildJsonObject { put("purpose", "session"); put("user", "me") }
        assertArrayEquals(OwnerChallenges.of(one, "n1"), OwnerChallenges.of(other, "n1"))
        assertArrayEquals(OwnerChallenges.session("me", "n1"), OwnerChallenges.of(other, "n1"))
        // Pins the exact construction: the SHA-256 of the sorted JSON text with the nonce appended
        // directly, with no separator.
        assertArrayEquals(Jcs.sha256("""{"purpose":"session","user":"me"}n1""".toByteArray()), OwnerChallenges.session("me", "n1"))
        assertFalse(OwnerChallenges.screenOn("me", "d", "n1").contentEquals(OwnerChallenges.deviceRevoke("me", "d", "n1")))
        // An empty nonce is refused rather than hashed.
        fails { OwnerChallenges.session("me", "") }
    }

    @Test fun deviceKeysEncodeIdentifyAndVerify() {
        val key = FakeDeviceKey()
        // The URL-safe alphabet is used: "-_8=" decodes to 0xFB 0xFF, and encoding writes it back
        // without padding.
        assertArrayEquals(byteArrayOf(-5, -1), DeviceKeys.unb64("-_8="))
        assertEquals("-_8", DeviceKeys.b64(byteArrayOf(-5, -1)))
        // A key id is the first 16 hex characters of the SHA-256 of the key's SPKI bytes.
        assertEquals(Challenges.hex(Jcs.sha256(key.spki)).take(16), key.keyId)
        assertTrue(DeviceKeys.isP256Spki(key.spki))
        val p384 = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair()
        assertFalse(DeviceKeys.isP256Spki(p384.public.encoded))
        val sig = key.sign("hello".toByteArray())
        assertTrue(DeviceKeys.verify(key.spki, "hello".toByteArray(), sig))
        assertFalse(DeviceKeys.verify(key.spki, "hellO".toByteArray(), sig))
        assertFalse(DeviceKeys.verify(FakeDeviceKey().spki, "hello".toByteArray(), sig))
        // A malformed signature string makes verify return false instead of throwing.
        assertFalse(DeviceKeys.verify(key.spki, "hello".toByteArray(), "not*base64"))
    }

    @Test fun passkeyJsonGivesNullForUnusableCredentials() {
        val ok = """{"id":"cred","response":{"signature":"sig","authenticatorData":"ad","clientDataJSON":"cd"}}"""
        assertEquals(PasskeyAssertion("cred", "sig", "ad", "cd"), PasskeyJson.parseAssertion(ok))
        // In turn these are not JSON, an array, no response object, an empty signature, an object
        // where a string belongs, and a blank id; each gives null.
        for (bad in listOf("not json", "[]", """{"id":"cred"}""", ok.replace("\"sig\"", "\"\""),
            ok.replace("\"ad\"", "{}"), ok.replace("\"cred\"", "\" \""))) {
            assertNull(bad, PasskeyJson.parseAssertion(bad))
        }
        // For attestation an empty clientDataJSON is still accepted, while an empty or missing
        // attestationObject gives null.
        val att = """{"id":"cred","response":{"attestationObject":"ao","clientDataJSON":""}}"""
        assertNotNull(PasskeyJson.parseAttestation(att))
        assertNull(PasskeyJson.parseAttestation(att.replace("\"ao\"", "\"\"")))
        assertNull(PasskeyJson.parseAttestation("""{"id":"cred","response":{"clientDataJSON":"cd"}}"""))
    }

    @Test fun taskStatesMoveOnlyAlongTheirEdges() {
        assertTrue(TaskState.ACCEPTED.canMoveTo(TaskState.IN_PROGRESS))
        assertFalse(TaskState.ACCEPTED.canMoveTo(TaskState.COMPLETED))
        assertTrue(TaskState.WAITING.canMoveTo(TaskState.NEEDS_YOU))
        assertFalse(TaskState.NEEDS_YOU.canMoveTo(TaskState.COMPLETED))
        // COMPLETED and FAILED are terminal: both are finished, and neither can move to any state.
        for (end in listOf(TaskState.COMPLETED, TaskState.FAILED)) {
            assertTrue(end.finished)
            assertTrue(TaskState.entries.none { end.canMoveTo(it) })
        }
        // Being COMPLETED is not enough to count as truly done; evidence such as USER_CONFIRMED is
        // also needed.
        assertFalse(Task("t", TaskState.COMPLETED, null).isTrulyDone)
        assertTrue(Task("t", TaskState.COMPLETED, Evidence.USER_CONFIRMED).isTrulyDone)
    }

    @Test fun wireResultFoldsStatusesAndFailures() {
        val body = buildJsonObject { put("error", "nope") }
        // Statuses 401, 409 and 429 map to fixed results whatever the body, and 503 maps to
        // Unreachable. Other statuses become Refused with the body's error text, an IOException is
        // Unreachable, and an IllegalArgumentException is Refused with status 0 and its message.
        val cases = listOf(
            WireError(401) to WireResult.SignedOut,
            WireError(409) to WireResult.AlreadyAdded,
            WireError(429) to WireResult.Busy,
            WireError(503, body) to WireResult.Unreachable,
            WireError(404, body) to WireResult.Refused(404, "nope"),
            IOException() to WireResult.Unreachable,
            IllegalArgumentException("bad") to WireResult.Refused(0, "bad"),
        )
        for ((e, want) in cases) assertEquals(want, wireResult<Unit> { throw e })
        assertEquals(WireResult.Ok(3), wireResult { 3 })
    }

    @Test fun labelsDecideTrust() {
        assertTrue(Labels.text("a", Label.USER).trusted)
        assertFalse(LabeledValue(JsonPrimitive(1), listOf(Label.CONNECTOR, Label.THIRD_PARTY)).trusted)
        // A value is untrusted when any label is outside USER, or when it has no labels at all.
        assertFalse(LabeledValue(JsonPrimitive(1), emptyList()).trusted)
    }
}
