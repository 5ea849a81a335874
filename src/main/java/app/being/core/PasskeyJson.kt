/*
 * Turns raw challenge bytes into WebAuthn sign-in and registration option strings, and turns the
 * credential JSON an authenticator returns back into a PasskeyAssertion or PasskeyAttestation.
 * Challenges and the user handle go through DeviceKeys.b64, and parsing goes through Wire.json.
 * Both parsers read the credential id from the top level and the other fields from the nested
 * response object.
 */
package app.being.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// builds the WebAuthn request JSON and parses the credential JSON that comes
// back. Decoding is runCatching-wrapped rather than assumed: malformed or
// incomplete input yields null, never a crash.
object PasskeyJson {
    // the request options for signing in with a passkey.
    fun getRequest(rpId: String, challenge: ByteArray): String = buildJsonObject {
        put("challenge", DeviceKeys.b64(challenge))
        put("rpId", rpId)
        put("userVerification", "required")
        // The timeout is in milliseconds, so the authenticator gets 60 seconds.
        put("timeout", 60_000)
    }.toString()

    // registration: ES256 only, resident credential required, attestation
    // none, user verification required.
    fun createRequest(rpId: String, rpName: String, user: String, challenge: ByteArray): String =
        buildJsonObject {
            put("challenge", DeviceKeys.b64(challenge))
            put("rp", buildJsonObject { put("id", rpId); put("name", rpName) })
            put("user", buildJsonObject {
                // The user handle is the base64 of the user string's UTF-8 bytes, so the same user
                // always produces the same handle, while name and displayName carry the plain
                // string.
                put("id", DeviceKeys.b64(user.toByteArray()))
                put("name", user)
                put("displayName", user)
            })
            put("pubKeyCredParams", buildJsonArray {
                // The value -7 is the COSE algorithm identifier for ES256.
                add(buildJsonObject { put("type", "public-key"); put("alg", -7) })
            })
            put("authenticatorSelection", buildJsonObject {
                put("residentKey", "required")
                put("userVerification", "required")
            })
            put("attestation", "none")
            put("timeout", 60_000)
        }.toString()

    /**
     * Only the id and the signature are checked for blank, so an empty authenticatorData or
     * clientDataJSON still yields an assertion.
     */
    fun parseAssertion(json: String): PasskeyAssertion? = runCatching {
        val root = Wire.json.parseToJsonElement(json).jsonObject
        val response = root.getValue("response").jsonObject
        PasskeyAssertion(
            credentialId = root.str("id"),
            signature = response.str("signature"),
            authenticatorData = response.str("authenticatorData"),
            clientDataJson = response.str("clientDataJSON"),
        )
    }.getOrNull()?.takeIf { it.signature.isNotBlank() && it.credentialId.isNotBlank() }

    /**
     * getValue throws on a missing key and jsonPrimitive throws on an object or array, and the
     * callers' runCatching turns both into null.
     */
    private fun JsonObject.str(key: String): String = getValue(key).jsonPrimitive.content

    /**
     * Same shape as parseAssertion, but the blank check covers the id and attestationObject.
     */
    fun parseAttestation(json: String): PasskeyAttestation? = runCatching {
        val root = Wire.json.parseToJsonElement(json).jsonObject
        val response = root.getValue("response").jsonObject
        PasskeyAttestation(
            credentialId = root.getValue("id").jsonPrimitive.content,
            attestationObject = response.getValue("attestationObject").jsonPrimitive.content,
            clientDataJson = response.getValue("clientDataJSON").jsonPrimitive.content,
        )
    }.getOrNull()?.takeIf { it.attestationObject.isNotBlank() && it.credentialId.isNotBlank() }
}
