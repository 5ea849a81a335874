package app.being.core

import java.security.MessageDigest

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * What the owner signs with their passkey: the SHA-256 challenge the server checks,
 * `sha256( jcs(change) · utf8(nonce) )`, where the change is encoded as canonical JSON.
 */
object OwnerChallenges {

    /** SHA-256(jcs(change) · utf8(nonce)), the challenge of every signed owner act. */
    fun of(change: JsonObject, nonce: String): ByteArray {
        // An empty nonce would leave the challenge depending on the change alone, so the same act
        // would always give the same bytes.
        if (nonce.isEmpty()) throw IllegalArgumentException("nonce is empty")
        val digest = MessageDigest.getInstance("SHA-256")
        // The change is hashed in canonical form, so the order of the put calls below does not
        // alter the bytes the server recomputes.
        digest.update(Jcs.encode(change).toByteArray(Charsets.UTF_8))
        // The nonce follows the change with no separator, and this order is part of the formula
        // the server checks.
        digest.update(nonce.toByteArray(Charsets.UTF_8))
        return digest.digest()
    }

    /** Challenge of a login: the same formula with the change {user, purpose:"session"}. */
    fun session(user: String, nonce: String): ByteArray {
        val change = buildJsonObject {
            put("user", user)
            put("purpose", "session")
        }
        return of(change, nonce)
    }

    /** Challenge of registering a device key: the change {user, device_id, public_key}. */
    fun deviceRegister(user: String, deviceId: String, publicKey: String, nonce: String): ByteArray {
        val change = buildJsonObject {
            put("user", user)
            put("device_id", deviceId)
            put("public_key", publicKey)
        }
        return of(change, nonce)
    }

    /** Challenge endorsing this device: the change {user, device_id, purpose:"device"}. */
    fun deviceAttestation(user: String, deviceId: String, nonce: String): ByteArray {
        val change = buildJsonObject {
            put("user", user)
            put("device_id", deviceId)
            put("purpose", "device")
        }
        return of(change, nonce)
    }

    /** Challenge to turn the screen on: the change {user, device_id, screen:true}. */
    fun screenOn(user: String, deviceId: String, nonce: String): ByteArray {
        val change = buildJsonObject {
            put("user", user)
            put("device_id", deviceId)
            // Each device act carries its own key (purpose, screen or revoke), so a signature over
            // one act cannot stand for another.
            put("screen", true)
        }
        return of(change, nonce)
    }

    /** Challenge to revoke a device: the change {user, device_id, revoke:true}. */
    fun deviceRevoke(user: String, deviceId: String, nonce: String): ByteArray {
        val change = buildJsonObject {
            put("user", user)
            put("device_id", deviceId)
            put("revoke", true)
        }
        return of(change, nonce)
    }

    /**
     * Challenge of the first registration, bound to the setup_code the owner typed:
     * SHA-256 over the UTF-8 bytes of the user followed by those of the setup code.
     */
    fun registration(user: String, setupCode: String): ByteArray =
        Jcs.sha256(user.toByteArray(Charsets.UTF_8) + setupCode.toByteArray(Charsets.UTF_8))
}
