// Stands in for the Plane, the being's cloud server: its plain checks of the owner's passkey (WebAuthn).
package app.being.plane

import app.being.core.DeviceKeys
import app.being.core.Jcs
import app.being.core.PasskeyAssertion
import app.being.core.WireError
import app.being.core.Wire
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stands in for the Plane (the being's cloud server): the WebAuthn checks it makes of the owner's
 * passkey. A plain stand-in: ES256 keys with "none" attestation, as the app asks for them.
 */
internal object PlanePasskeys {

    /** A registered passkey: its credential id, its P-256 key (SubjectPublicKeyInfo) and its counter. */
    class Key(val credentialId: String, val spki: ByteArray, var signCount: Long)

    /** Checks a new passkey made over [challenge] for [rpId] and gives its key. */
    fun register(rpId: String, challenge: ByteArray, credentialId: String, attestationObject: String, clientData: String): Key {
        client(clientData, "webauthn.create", challenge)
        val att = Cbor(DeviceKeys.unb64(attestationObject)).read() as? Map<*, *> ?: throw refuse(400, "bad attestation")
        if (att["fmt"] != "none") throw refuse(400, "attestation format not accepted")
        val ad = att["authData"] as? ByteArray ?: throw refuse(400, "no authenticator data")
        val count = authData(ad, rpId)
        if (ad[32].toInt() and 0x40 == 0) throw refuse(400, "no credential in authenticator data")
        val idLen = ((ad[53].toInt() and 0xff) shl 8) or (ad[54].toInt() and 0xff)
        val id = ad.copyOfRange(55, 55 + idLen)
        if (DeviceKeys.b64(id) != credentialId) throw refuse(400, "credential id does not match")
        val cose = Cbor(ad, 55 + idLen).read() as? Map<*, *> ?: throw refuse(400, "bad credential key")
        // EC2 key (kty 2), ES256 (alg -7), P-256 (crv 1).
        if (cose[1L] != 2L || cose[3L] != -7L || cose[-1L] != 1L) throw refuse(400, "not an ES256 key")
        val x = cose[-2L] as? ByteArray
        val y = cose[-3L] as? ByteArray
        if (x?.size != 32 || y?.size != 32) throw refuse(400, "bad credential key")
        val spki = DeviceKeys.P256_SPKI_PREFIX + byteArrayOf(4) + x + y
        return Key(credentialId, spki, count)
    }

    /** True when [a] is [key]'s signature over [challenge] for [rpId]; moves the key's counter on. */
    fun verify(rpId: String, challenge: ByteArray, key: Key, a: PasskeyAssertion): Boolean = runCatching {
        if (a.credentialId != key.credentialId) return false
        client(a.clientDataJson, "webauthn.get", challenge)
        val ad = DeviceKeys.unb64(a.authenticatorData)
        val count = authData(ad, rpId)
        // A counter that does not grow means a copied authenticator.
        if ((count != 0L || key.signCount != 0L) && count <= key.signCount) return false
        val signed = ad + Jcs.sha256(DeviceKeys.unb64(a.clientDataJson))
        DeviceKeys.verify(key.spki, signed, a.signature).also { if (it) key.signCount = count }
    }.getOrDefault(false)

    /** The client data must be of [type], over [challenge], from an Android app or the site itself. */
    private fun client(b64: String, type: String, challenge: ByteArray) {
        val o = Wire.json.parseToJsonElement(DeviceKeys.unb64(b64).toString(Charsets.UTF_8)).jsonObject
        val field = { k: String -> o[k]?.jsonPrimitive?.contentOrNull }
        if (field("type") != type) throw refuse(400, "wrong client data type")
        if (!DeviceKeys.unb64(field("challenge") ?: "").contentEquals(challenge)) throw refuse(403, "wrong challenge")
        val origin = field("origin") ?: ""
        if (!origin.startsWith("android:apk-key-hash:") && !origin.startsWith("https://")) throw refuse(403, "wrong origin")
    }

    /** Checks the relying party hash and the user present / verified flags; gives the counter. */
    private fun authData(ad: ByteArray, rpId: String): Long {
        if (ad.size < 37) throw refuse(400, "short authenticator data")
        if (!ad.copyOfRange(0, 32).contentEquals(Jcs.sha256(rpId.toByteArray()))) throw refuse(403, "wrong relying party")
        if (ad[32].toInt() and 0x05 != 0x05) throw refuse(403, "user not verified")
        return (0 until 4).fold(0L) { n, i -> (n shl 8) or (ad[33 + i].toLong() and 0xff) }
    }

    fun refuse(status: Int, why: String) = WireError(status, buildJsonObject { put("error", why) })

    /** Just enough CBOR (RFC 8949) to read an attestation object and a COSE key. */
    private class Cbor(val b: ByteArray, var i: Int = 0) {
        fun read(): Any? {
            val head = b[i++].toInt() and 0xff
            val info = head and 31
            val n = when {
                info < 24 -> info.toLong()
                info <= 27 -> (0 until (1 shl (info - 24))).fold(0L) { n, _ -> (n shl 8) or (b[i++].toLong() and 0xff) }
                else -> throw IllegalArgumentException("indefinite CBOR")
            }
            return when (head ushr 5) {
                0 -> n
                1 -> -1 - n
                2 -> b.copyOfRange(i, i + n.toInt()).also { i += n.toInt() }
                3 -> String(b, i, n.toInt(), Charsets.UTF_8).also { i += n.toInt() }
                4 -> List(n.toInt()) { read() }
                5 -> LinkedHashMap<Any?, Any?>().apply { repeat(n.toInt()) { val k = read(); put(k, read()) } }
                7 -> when (info) { 20 -> false; 21 -> true; 22 -> null; else -> throw IllegalArgumentException("CBOR simple $info") }
                else -> throw IllegalArgumentException("CBOR tag")
            }
        }
    }
}
