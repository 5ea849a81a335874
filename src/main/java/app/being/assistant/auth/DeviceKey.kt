package app.being.assistant.auth

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.being.core.DeviceKeys
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The app-managed device key in the Android Keystore. Private key material never leaves the
 * keystore.
 *
 * The key is user-auth-bound: every use needs the owner to authenticate. A new biometric
 * enrollment invalidates the key, so re-enrollment must create a fresh key — nothing is
 * silently reused.
 *
 * Created with an attestation challenge so Key Attestation certifies it. StrongBox is
 * preferred, with TEE as the fallback; [create] reports where the key landed.
 */
class DeviceKey(private val alias: String = ALIAS) {

    enum class Home { STRONGBOX, TEE }

    /**
     * An AndroidKeyStore instance must be loaded with null before it can be queried.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Any keystore error counts as no key.
     */
    fun exists(): Boolean = runCatching { store().containsAlias(alias) }.getOrDefault(false)

    /** Delete any existing key — used before enrolling a fresh one. */
    fun delete() {
        // Errors, including a missing entry, are ignored so callers can delete without checking
        // first.
        runCatching { store().deleteEntry(alias) }
    }

    /** Create the key (fresh each time), preferring StrongBox, falling back to TEE. */
    fun create(attestationChallenge: ByteArray?): Home {
        // Starts from an empty alias so a key from an earlier enrollment is never reused.
        delete()
        var where = Home.STRONGBOX
        val attempt = { strongBox: Boolean ->
            generate(attestationChallenge, strongBox)
        }
        // StrongBox needs API 28 (P) or later; below that the key always goes to the TEE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                attempt(true)
                where = Home.STRONGBOX
            } catch (e: Exception) {
                // StrongBox generation can throw when the hardware is absent, so any partial entry
                // is removed before retrying in the TEE. An exception from that retry propagates
                // out of create.
                delete()
                where = Home.TEE
                attempt(false)
            }
        } else {
            where = Home.TEE
            attempt(false)
        }
        return where
    }

    private fun generate(challenge: ByteArray?, strongBox: Boolean) {
        val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            // Bind to the user being authenticated.
            .setUserAuthenticationRequired(true)
            // A new biometric enrollment invalidates the key.
            .setInvalidatedByBiometricEnrollment(true)
        // Strict: authenticate per use (API 30+) — every signature needs a fresh prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A 0-second timeout requires authentication for every operation, with a strong
            // biometric (the prompt's only authenticator) as the accepted type.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        } else {
            // Before API 30, -1 is how per-use authentication is requested.
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        challenge?.let { builder.setAttestationChallenge(it) }
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kpg.initialize(builder.build())
        kpg.generateKeyPair()
    }

    fun signer(): Signature? {
        // Returns null when no key is stored under the alias. Keystore errors, including an
        // invalidated key on initSign, reach the caller.
        val key = store().getKey(alias, null) as? PrivateKey ?: return null
        return Signature.getInstance("SHA256withECDSA").also { it.initSign(key) }
    }

    /**
     * Reads the public key from the stored certificate as encoded DER. Returns null when there is
     * no key or on any error.
     */
    private fun spki(): ByteArray? = runCatching { store().getCertificate(alias)?.publicKey?.encoded }.getOrNull()

    fun publicKey(): String? = spki()?.let(DeviceKeys::b64)
    fun keyId(): String? = spki()?.let(DeviceKeys::keyId)

    /** Attestation chain, leaf-first, as standard base64 DER, for the backend. */
    fun chain(): List<String> =
        runCatching { store().getCertificateChain(alias)?.map { DeviceKeys.b64(it.encoded) }.orEmpty() }
            .getOrDefault(emptyList())

    companion object {
        // Changing this alias leaves keys stored under the old one unused.
        const val ALIAS = "being.device-key.v2"
    }
}
