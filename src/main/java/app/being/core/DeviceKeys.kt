package app.being.core

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import java.util.Base64

/**
 * Device-key helpers:
 * - `b64`/`unb64`: unpadded base64url.
 * - `keyId`: the first 16 hex characters of sha256(spki).
 * - `isP256Spki`: a structural check for an uncompressed P-256 SubjectPublicKeyInfo.
 * - `verify`: ECDSA over P-256 with SHA-256 (Java's SHA256withECDSA).
 */
object DeviceKeys {
    fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    /**
     * Trailing '=' is dropped, so padded and unpadded input decode alike. Other invalid characters
     * throw IllegalArgumentException.
     */
    fun unb64(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trimEnd('='))

    /**
     * This keeps the first 8 of the 32 digest bytes, which is 16 hex characters or 64 bits.
     */
    fun keyId(spki: ByteArray): String = Challenges.hex(Jcs.sha256(spki)).take(16)

    /** DER SubjectPublicKeyInfo prefix fixing an uncompressed-point P-256 key; a valid SPKI is this + 65 bytes. */
    val P256_SPKI_PREFIX = byteArrayOf(
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x02, 0x01, 0x06, 0x08,
        0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
    )

    /**
     * True iff [spki] is [P256_SPKI_PREFIX] followed by 65 bytes, the size of an uncompressed
     * P-256 point. Structural only: it says nothing about whether the key is trusted.
     */
    fun isP256Spki(spki: ByteArray): Boolean =
        spki.size == P256_SPKI_PREFIX.size + 65 &&
            Arrays.equals(spki.copyOfRange(0, P256_SPKI_PREFIX.size), P256_SPKI_PREFIX)

    /**
     * Verify an ECDSA-P256-SHA256 signature (unpadded base64url) over [msg] against a DER
     * SubjectPublicKeyInfo [spki]. Any failure (malformed SPKI or signature) is treated as `false`.
     */
    fun verify(spki: ByteArray, msg: ByteArray, signatureB64: String): Boolean = runCatching {
        // The EC factory accepts any curve the provider knows. Only isP256Spki restricts keys to
        // P-256.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        // SHA256withECDSA expects a DER-encoded signature, so a raw 64-byte r||s value verifies as
        // false.
        Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(msg)
        }.verify(unb64(signatureB64))
    }.getOrDefault(false)
}
