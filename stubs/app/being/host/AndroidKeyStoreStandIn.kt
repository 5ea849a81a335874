// Stand-in for a phone's hardware keystore (the Android Keystore, provider "AndroidKeyStore"):
// a plain software JCA provider under that name, for tests and the start under Robolectric.
// It is NOT a real keystore: keys are ordinary EC P-256 keys held in this JVM's memory, nothing
// is hardware-backed or attested. A key that needs user authentication signs once per prompt that
// the owner answered with an authenticator type the key accepts (see [AndroidKeyStoreStandIn.granted]).
package app.being.host

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.security.interfaces.ECPrivateKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * The provider: `KeyStore` and `KeyPairGenerator` (EC). As on a phone it comes last in the list, and
 * the `Signature` that uses its keys sits first in a second provider, [Workaround].
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "software stand-in for the Android Keystore") {

    /** A stored key: the pair, its self-signed certificate, whether it has been invalidated, and the authenticator types it accepts (0: none needed). */
    class Entry(val pair: KeyPair, val cert: X509Certificate, val created: Date = Date(), @Volatile var invalidated: Boolean = false, val authTypes: Int = 0)

    val stored = ConcurrentHashMap<String, Entry>()

    /** The authenticator type (KeyProperties.AUTH_*) of the last approved prompt, good for one signature. */
    @Volatile var granted = 0

    init {
        putService(Made(this, "KeyStore", NAME) { StoreSpi(this) })
        putService(Made(this, "KeyPairGenerator", "EC") { GeneratorSpi(this) })
    }

    /** Like the phone's "AndroidKeyStoreBCWorkaround": first in the list, it signs with this store's keys only. */
    class Workaround : Provider(WORKAROUND, "1.0", "signatures with AndroidKeyStore stand-in keys") {
        init { putService(Made(this, "Signature", "SHA256withECDSA") { SignerSpi() }) }
    }

    /** Marks every stored key invalidated, as a new biometric enrolment does on a phone. */
    fun invalidateAll() = stored.values.forEach { it.invalidated = true }

    private class Made(p: Provider, type: String, alg: String, val make: () -> Any) :
        Service(p, type, alg, AndroidKeyStoreStandIn::class.java.name + "$" + type, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
        // The signature takes only this store's keys; every other key goes to the usual providers.
        override fun supportsParameter(parameter: Any?): Boolean = type != "Signature" || parameter is KeyRef
    }

    /** The private key as the app sees it: opaque, like a hardware key, usable only through this provider. */
    class KeyRef(val entry: Entry) : PrivateKey, ECKey {
        override fun getAlgorithm() = "EC"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
        override fun getParams() = (entry.pair.private as ECPrivateKey).params
    }

    private class SignerSpi : SignatureSpi() {
        private lateinit var inner: Signature
        private var authTypes = 0
        override fun engineInitSign(privateKey: PrivateKey) {
            val ref = privateKey as? KeyRef ?: throw InvalidKeyException("not an AndroidKeyStore key")
            if (ref.entry.invalidated) throw KeyPermanentlyInvalidatedException()
            authTypes = ref.entry.authTypes
            inner = Signature.getInstance("SHA256withECDSA").apply { initSign(ref.entry.pair.private) }
        }
        override fun engineInitVerify(publicKey: java.security.PublicKey) {
            inner = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey) }
        }
        override fun engineUpdate(b: Byte) = inner.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = inner.update(b, off, len)
        override fun engineSign(): ByteArray {
            if (authTypes != 0) {
                val store = current()
                val by = store?.granted ?: 0
                store?.granted = 0
                if (by and authTypes == 0) throw SignatureException("Key user not authenticated")
            }
            return inner.sign()
        }
        override fun engineVerify(sigBytes: ByteArray): Boolean = inner.verify(sigBytes)
        @Deprecated("JCA") override fun engineSetParameter(param: String?, value: Any?): Unit = throw UnsupportedOperationException()
        @Deprecated("JCA") override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
    }

    private class GeneratorSpi(val store: AndroidKeyStoreStandIn) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?): Unit =
            throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val s = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec expected")
            val curve = (s.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
            if (curve !in P256 || (s.keySize != -1 && s.keySize != 256)) throw InvalidAlgorithmParameterException("only P-256")
            spec = s
        }
        override fun generateKeyPair(): KeyPair {
            val s = checkNotNull(spec) { "not initialized" }
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val holder = JcaX509v3CertificateBuilder(s.certificateSubject, s.certificateSerialNumber,
                s.certificateNotBefore, s.certificateNotAfter, s.certificateSubject, pair.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            val entry = Entry(pair, JcaX509CertificateConverter().getCertificate(holder),
                authTypes = if (s.isUserAuthenticationRequired) s.userAuthenticationType else 0)
            store.stored[s.keystoreAlias] = entry
            return KeyPair(pair.public, KeyRef(entry))
        }
    }

    private class StoreSpi(val store: AndroidKeyStoreStandIn) : KeyStoreSpi() {
        private fun entry(alias: String?) = alias?.let { store.stored[it] }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = throw UnsupportedOperationException()
        override fun engineContainsAlias(alias: String?) = entry(alias) != null
        override fun engineDeleteEntry(alias: String?) { alias?.let { store.stored.remove(it) } }
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = entry(alias)?.let { KeyRef(it) }
        override fun engineGetCertificate(alias: String?): Certificate? = entry(alias)?.cert
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = entry(alias)?.let { arrayOf(it.cert) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(store.stored.keys.toList())
        override fun engineSize() = store.stored.size
        override fun engineIsKeyEntry(alias: String?) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCreationDate(alias: String?): Date? = entry(alias)?.created
        override fun engineGetCertificateAlias(cert: Certificate?): String? =
            store.stored.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?): Unit =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?): Unit =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?): Unit = throw UnsupportedOperationException()
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        const val WORKAROUND = "AndroidKeyStoreBCWorkaround"
        private val P256 = setOf("secp256r1", "prime256v1", "P-256")

        /**
         * Installs a fresh, empty store (last) and its [Workaround] (first), replacing earlier ones
         * (which may come from another Robolectric sandbox's class loader), and returns the store.
         */
        fun install(): AndroidKeyStoreStandIn = AndroidKeyStoreStandIn().also {
            uninstall()
            Security.addProvider(it)
            Security.insertProviderAt(Workaround(), 1)
        }

        fun uninstall() {
            Security.removeProvider(NAME)
            Security.removeProvider(WORKAROUND)
        }

        /** The provider installed now, if it is this stand-in from this class loader. */
        fun current(): AndroidKeyStoreStandIn? = Security.getProvider(NAME) as? AndroidKeyStoreStandIn
    }
}
