package app.being.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Opens the bearer session: asks for a challenge nonce, signs it with the owner's passkey
 *  and exchanges the assertion for a session token. */
class SessionApi(private val transport: Transport) {
    suspend fun open(user: String, passkey: OwnerPasskey): WireResult<String> = wireResult {
        val challenge = transport.call(
            "POST", Routes.SESSION_CHALLENGE,
            buildJsonObject { put("user", user) },
        )
        // A reply without a nonce or session (or that isn't a JSON object) throws, and comes back
        // from wireResult as a refusal.
        val nonce = challenge.jsonObject["nonce"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("no nonce")
        // A null assertion means the passkey gave no signature, so the session request is never
        // sent.
        val assertion = passkey.assert(OwnerChallenges.session(user, nonce))
            ?: return WireResult.NeedsPasskey
        val response = transport.call("POST", Routes.SESSION, buildJsonObject {
            put("user", user)
            // The nonce that was signed is sent back with the assertion.
            put("nonce", nonce)
            put("assertion", Wire.json.encodeToJsonElement(PasskeyAssertion.serializer(), assertion))
        })
        val session = response.jsonObject["session"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("no bearer session")
        session
    }
}
