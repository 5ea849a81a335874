/*
 * Makes one EC P-256 key pair per instance at construction and signs bytes with SHA-256 ECDSA,
 * turning an approval into a DeviceProof.
 */
package app.being.core

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * An in-memory EC P-256 device key that signs in software, without Keystore.
 */
class FakeDeviceKey(val deviceId: String = "test-phone") {
    private val pair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    /**
     * X.509 SubjectPublicKeyInfo bytes of the public key; publicKey and keyId both derive from
     * them.
     */
    val spki: ByteArray get() = pair.public.encoded
    val publicKey: String get() = DeviceKeys.b64(spki)
    val keyId: String get() = DeviceKeys.keyId(spki)

    fun sign(msg: ByteArray): String {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(pair.private)
        s.update(msg)
        return DeviceKeys.b64(s.sign())
    }

    /**
     * The signature covers the approval's challenge bytes and checks only against this instance's
     * keyId.
     */
    fun prove(a: Approval): DeviceProof = DeviceProof(
        deviceId = deviceId,
        signature = sign(Challenges.approval(a)),
        keyId = keyId,
    )
}
