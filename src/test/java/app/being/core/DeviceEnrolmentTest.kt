/*
 * Checks which WireResult DeviceEnrolment and DevicesApi.screenOn return for each kind of failure,
 * using an in-memory Transport and stub key and passkey objects. The transport always answers
 * nonce requests, while every other call either succeeds with the phone's key id or throws a
 * WireError with the current status. The calls list shows that a missing signature or assertion
 * stops the flow before anything beyond a nonce request is sent.
 */
package app.being.core

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test

/** DeviceEnrolment and DevicesApi.screenOn: what each failure comes back as. */
class DeviceEnrolmentTest {
    private val phone = FakeDeviceKey("phone-1")
    /** The status the Plane answers a registration, removal or grant with; 0 accepts it. */
    private var status = 0
    /**
     * Each request is logged as its method and path with the query string removed, so calls can be
     * compared as plain strings.
     */
    private val calls = mutableListOf<String>()
    private val plane = object : Transport {
        override suspend fun call(method: String, path: String, body: JsonElement?): JsonElement {
            calls += "$method ${path.substringBefore('?')}"
            // Nonce requests ignore status, so every flow can always get as far as signing.
            if (path.startsWith("/v1/devices/nonce")) return buildJsonObject { put("nonce", "n1") }
            if (status != 0) throw WireError(status, buildJsonObject { put("error", "no") })
            return buildJsonObject { put("key_id", phone.keyId) }
        }
    }
    private val api = DevicesApi(plane, "owner")
    private val enrolment = DeviceEnrolment(api, "owner", phone.deviceId)

    /**
     * A hardware key whose sign gives null when signs is false; create always returns the phone's
     * public key with an empty chain.
     */
    private fun key(signs: Boolean) = object : HardwareKey {
        override suspend fun create(attestationChallenge: ByteArray) = CreatedKey(phone.publicKey, emptyList())
        override suspend fun sign(challenge: ByteArray) = if (signs) phone.sign(challenge) else null
    }
    private fun passkey(answers: Boolean) = object : OwnerPasskey {
        override suspend fun assert(challenge: ByteArray) = if (answers) PasskeyAssertion("cred", "sig") else null
    }

    @Test fun noSignatureIsKeyNotReady_noAssertionNeedsPasskey_409And401AreMapped() = runBlocking {
        // With a signature and an assertion the enrolment succeeds and returns the key id the
        // transport answered with.
        assertEquals(WireResult.Ok(phone.keyId), enrolment.enrol(key(true), passkey(true)))
        // Clearing here leaves only the calls made by the failing flows below for the set check.
        calls.clear()
        assertEquals(WireResult.KeyNotReady, enrolment.enrol(key(false), passkey(true)))
        assertEquals(WireResult.KeyNotReady, api.screenOn(phone.deviceId, key(false), phone.keyId))
        assertEquals(WireResult.NeedsPasskey, enrolment.enrol(key(true), passkey(false)))
        assertEquals(WireResult.NeedsPasskey, enrolment.revoke(passkey(false)))
        // Without the key's signature or the passkey's assertion nothing but nonces was asked for.
        assertEquals(setOf("GET /v1/devices/nonce"), calls.toSet())
        // From here on every call other than a nonce request throws, so each result comes from the
        // status alone: 409 is AlreadyAdded, 401 is SignedOut, and 403 is Refused with the body's
        // error text.
        status = 409
        assertEquals(WireResult.AlreadyAdded, enrolment.enrol(key(true), passkey(true)))
        status = 401
        assertEquals(WireResult.SignedOut, enrolment.enrol(key(true), passkey(true)))
        assertEquals(WireResult.SignedOut, enrolment.revoke(passkey(true)))
        assertEquals(WireResult.SignedOut, api.screenOn(phone.deviceId, key(true), phone.keyId))
        status = 403
        assertEquals(WireResult.Refused(403, "no"), api.screenOn(phone.deviceId, key(true), phone.keyId))
    }
}
