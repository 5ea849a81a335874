package app.being.core

import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Client for the device endpoints: nonces, registration, removal, the device
 * list and the screen switch.
 */
class DevicesApi(
    private val transport: Transport,
    private val user: String,
) {
    /** A fresh device-purpose challenge (`GET /v1/devices/nonce`). */
    suspend fun nonce(): String {
        val r = transport.call(
            "GET", "${Routes.DEVICES_NONCE}?purpose=device&user=${URLEncoder.encode(user, "UTF-8")}"
        )
        // A reply without a nonce throws IllegalArgumentException, which screenOn reports as
        // Refused(0, "no nonce").
        return r.jsonObject["nonce"]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("no nonce")
    }

    /** Registers a device key (`POST /v1/devices`); returns its key id, or "" if none came back. */
    suspend fun register(
        deviceId: String,
        publicKey: String,
        attestation: DeviceAttestation,
        nonce: String,
        assertion: PasskeyAssertion,
    ): String {
        val body = buildJsonObject {
            put("user", user)
            put("device_id", deviceId)
            put("public_key", publicKey)
            put("attestation", Wire.json.encodeToJsonElement(DeviceAttestation.serializer(), attestation))
            put("nonce", nonce)
            put("assertion", Wire.json.encodeToJsonElement(PasskeyAssertion.serializer(), assertion))
        }
        val r = transport.call("POST", Routes.DEVICES, body)
        // A missing or null key_id returns "", so callers must treat "" as "no id".
        return r.jsonObject["key_id"]?.jsonPrimitive?.contentOrNull ?: ""
    }

    /** Removes a device, guarded by a nonce and a passkey assertion. */
    suspend fun revoke(deviceId: String, nonce: String, assertion: PasskeyAssertion) {
        val body = buildJsonObject {
            put("user", user)
            put("nonce", nonce)
            put("assertion", Wire.json.encodeToJsonElement(PasskeyAssertion.serializer(), assertion))
        }
        transport.call("DELETE", Routes.device(deviceId), body)
    }

    /**
     * Switches the device's screen. Turning it on needs a nonce and a
     * signature (with an optional key id); turning it off is sent unsigned.
     */
    suspend fun setScreen(deviceId: String, on: Boolean, nonce: String? = null, signature: String? = null, keyId: String? = null) {
        // This check runs before any request, so a missing or empty nonce or signature throws
        // IllegalArgumentException. screenOn turns that into Refused with status 0.
        require(!on || (!nonce.isNullOrEmpty() && !signature.isNullOrEmpty())) {
            "turning the screen on needs a nonce and a signature"
        }
        val body = buildJsonObject {
            put("user", user)
            put("on", on)
            if (on) {
                put("nonce", nonce)
                put("device", buildJsonObject {
                    put("signature", signature)
                    // key_id is left out when null or empty rather than sent blank.
                    if (!keyId.isNullOrEmpty()) put("key_id", keyId)
                })
            }
        }
        transport.call("POST", Routes.deviceScreen(deviceId), body)
    }

    /**
     * Turns the screen on without user interaction: fetches a nonce, signs the
     * screen-on challenge with [key] and sends it. A key that gives no
     * signature yields [WireResult.KeyNotReady].
     */
    suspend fun screenOn(deviceId: String, key: HardwareKey, keyId: String?): WireResult<Unit> {
        return try {
            val nonce = nonce()
            // The challenge covers user, device id and the fresh nonce, so it is signed only after
            // the nonce arrives. A null signature returns KeyNotReady before anything is sent.
            val sig = key.sign(OwnerChallenges.screenOn(user, deviceId, nonce))
                ?: return WireResult.KeyNotReady
            setScreen(deviceId, true, nonce, sig, keyId)
            WireResult.Ok(Unit)
        } catch (e: WireError) {
            when (e.status) {
                401 -> WireResult.SignedOut
                409 -> WireResult.AlreadyAdded
                429 -> WireResult.Busy
                // 401, 409 and 429 are matched first. Any other non-5xx status, such as 400 or
                // 404, becomes Refused with that status. 5xx falls through to Unreachable, the
                // same as a network IOException.
                !in 500..599 -> WireResult.Refused(e.status, e.errorText)
                else -> WireResult.Unreachable
            }
        } catch (_: IOException) {
            WireResult.Unreachable
        } catch (e: IllegalArgumentException) {
            WireResult.Refused(0, e.message)
        }
    }

    /** Turns the screen off; no nonce and no signature are needed. */
    suspend fun screenOff(deviceId: String): WireResult<Unit> {
        return try {
            // Off is a single unsigned request, with no nonce fetch.
            setScreen(deviceId, false)
            WireResult.Ok(Unit)
        } catch (e: WireError) {
            when (e.status) {
                401 -> WireResult.SignedOut
                409 -> WireResult.AlreadyAdded
                429 -> WireResult.Busy
                !in 500..599 -> WireResult.Refused(e.status, e.errorText)
                else -> WireResult.Unreachable
            }
        } catch (_: IOException) {
            WireResult.Unreachable
        } catch (e: IllegalArgumentException) {
            WireResult.Refused(0, e.message)
        }
    }

    /** All of the user's enrolled devices (`GET /v1/devices`). */
    suspend fun list(): JsonElement =
        transport.call("GET", "${Routes.DEVICES}?user=${URLEncoder.encode(user, "UTF-8")}")
}
