// Stands in for the phone's Credential Manager sign-in services (passkeys, Sign in with Google): a plain Robolectric shadow.
package app.being.host

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.PublicKeyCredential
import app.being.core.DeviceKeys
import app.being.core.Jcs
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.concurrent.Executor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.util.BigIntegers
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stands in for the phone's Credential Manager sign-in services: its passkey provider and Sign in
 * with Google. A plain stand-in: a Robolectric shadow of the framework `CredentialManager`, which
 * androidx.credentials calls on SDK 34 and later. It makes ES256 passkeys in software, asserts them
 * over the requested challenge, and hands back a Google ID token (an ES256 JWT signed by
 * [CredentialStandIn.googleIssuer], carrying the request's nonce). [CredentialStandIn.owner] says
 * how the owner answers the sheet.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val answer = runCatching {
            if (CredentialStandIn.owner == CredentialStandIn.Owner.CANCELS)
                throw CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "cancelled")
            if (request.type != PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL)
                throw CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "passkeys only")
            val json = CredentialStandIn.create(request.credentialData.getString(REQUEST_JSON)!!, origin(context))
            CreateCredentialResponse(CreatePublicKeyCredentialResponse(json).data)
        }
        executor.execute {
            answer.fold(callback::onResult) {
                callback.onError(it as? CreateCredentialException
                    ?: CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, it.message))
            }
        }
    }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val answer = runCatching {
            when (CredentialStandIn.owner) {
                CredentialStandIn.Owner.CANCELS ->
                    throw GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled")
                CredentialStandIn.Owner.HAS_NO_PASSKEY ->
                    throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "nothing to offer")
                CredentialStandIn.Owner.ANSWERS -> Unit
            }
            val credential = request.credentialOptions.firstNotNullOfOrNull { option ->
                when (option.type) {
                    PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL ->
                        CredentialStandIn.assert(option.credentialRetrievalData.getString(REQUEST_JSON)!!, origin(context))
                            ?.let { Credential(option.type, PublicKeyCredential(it).data) }
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL -> {
                        val google = GetGoogleIdOption.createFrom(option.credentialRetrievalData)
                        val account = CredentialStandIn.google
                        val token = CredentialStandIn.googleIdToken(google.serverClientId, google.nonce)
                        Credential(option.type, GoogleIdTokenCredential.Builder()
                            .setId(account.email).setIdToken(token).setDisplayName(account.name).build().data)
                    }
                    else -> null
                }
            } ?: throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no passkey for this site")
            GetCredentialResponse(credential)
        }
        executor.execute {
            answer.fold(callback::onResult) {
                callback.onError(it as? GetCredentialException
                    ?: GetCredentialException(GetCredentialException.TYPE_UNKNOWN, it.message))
            }
        }
    }

    companion object {
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"

        /** An Android app's WebAuthn origin; here from the package name, as the stand-in has no signing certificate. */
        private fun origin(context: Context) =
            "android:apk-key-hash:" + DeviceKeys.b64(Jcs.sha256(context.packageName.toByteArray()))

        @Resetter
        @JvmStatic
        fun reset() = CredentialStandIn.reset()
    }
}

/** What the stand-in holds: the passkeys made, the Google account, and how the owner answers. */
object CredentialStandIn {
    enum class Owner {
        /** Makes and uses passkeys, and picks the Google account. */
        ANSWERS,
        /** The sheet has nothing to offer: "no passkey" (NoCredentialException). */
        HAS_NO_PASSKEY,
        /** Dismisses every sheet (cancelled). */
        CANCELS,
    }

    class GoogleAccount(val email: String, val name: String)

    private class Passkey(val rpId: String, val id: ByteArray, val userId: String, val keys: KeyPair, var count: Long = 0)

    @Volatile var owner = Owner.ANSWERS
    @Volatile var google = GoogleAccount("owner@localhost", "Owner")
    private val passkeys = mutableListOf<Passkey>()
    private val random = SecureRandom()

    /** The key "Google" signs ID tokens with; the Plane checks them with its public half. */
    val googleIssuer: KeyPair by lazy { p256() }

    /** How many passkeys the owner holds. */
    val passkeyCount: Int get() = synchronized(passkeys) { passkeys.size }

    fun reset() {
        owner = Owner.ANSWERS
        google = GoogleAccount("owner@localhost", "Owner")
        synchronized(passkeys) { passkeys.clear() }
    }

    /** Makes a passkey for a WebAuthn creation request; gives the registration response JSON. */
    fun create(requestJson: String, origin: String): String {
        val req = Json.parseToJsonElement(requestJson).jsonObject
        val rpId = req.getValue("rp").jsonObject.str("id")
        val userId = req.getValue("user").jsonObject.str("id")
        require((req["pubKeyCredParams"] as JsonArray).any { it.jsonObject.str("alg") == "-7" }) { "ES256 not offered" }
        val key = Passkey(rpId, ByteArray(16).also(random::nextBytes), userId, p256())
        // One passkey per site and user: a new one replaces the old.
        synchronized(passkeys) { passkeys.removeAll { it.rpId == rpId && it.userId == userId }; passkeys += key }
        val spki = key.keys.public.encoded
        val cose = Cbor().apply {
            map(5); int(1); int(2); int(3); int(-7); int(-1); int(1)
            int(-2); bytes(spki.copyOfRange(27, 59)); int(-3); bytes(spki.copyOfRange(59, 91))
        }.bytes()
        val authData = authData(rpId, 0x45, 0) + ByteArray(16) +
            byteArrayOf(0, key.id.size.toByte()) + key.id + cose
        val attestation = Cbor().apply {
            map(3); text("fmt"); text("none"); text("attStmt"); map(0); text("authData"); bytes(authData)
        }.bytes()
        return credentialJson(key.id, buildJsonObject {
            put("clientDataJSON", clientData("webauthn.create", req.str("challenge"), origin))
            put("attestationObject", DeviceKeys.b64(attestation))
            put("authenticatorData", DeviceKeys.b64(authData))
            put("publicKey", DeviceKeys.b64(spki))
            put("publicKeyAlgorithm", -7)
            put("transports", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("internal")) })
        })
    }

    /** Signs a WebAuthn request's challenge with the site's passkey; null when there is none. */
    fun assert(requestJson: String, origin: String): String? {
        val req = Json.parseToJsonElement(requestJson).jsonObject
        val rpId = req.str("rpId")
        val allowed = (req["allowCredentials"] as? JsonArray)?.map { it.jsonObject.str("id") }.orEmpty()
        val key = synchronized(passkeys) {
            passkeys.lastOrNull { it.rpId == rpId && (allowed.isEmpty() || DeviceKeys.b64(it.id) in allowed) }
        } ?: return null
        val authData = authData(rpId, 0x05, ++key.count)
        val clientData = clientData("webauthn.get", req.str("challenge"), origin)
        val signature = sign(key.keys, authData + Jcs.sha256(DeviceKeys.unb64(clientData)))
        return credentialJson(key.id, buildJsonObject {
            put("clientDataJSON", clientData)
            put("authenticatorData", DeviceKeys.b64(authData))
            put("signature", DeviceKeys.b64(signature))
            put("userHandle", key.userId)
        })
    }

    /** A Google ID token (ES256 JWT) for the account, to [audience], carrying [nonce]. */
    fun googleIdToken(audience: String, nonce: String?): String {
        val now = Instant.now().epochSecond
        val header = buildJsonObject { put("alg", "ES256"); put("kid", "stand-in"); put("typ", "JWT") }
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", audience)
            put("azp", audience)
            put("sub", DeviceKeys.b64(Jcs.sha256(google.email.toByteArray())).take(21))
            put("email", google.email)
            put("email_verified", true)
            put("name", google.name)
            nonce?.let { put("nonce", it) }
            put("iat", now)
            put("exp", now + 3600)
        }
        val signed = DeviceKeys.b64(header.toString().toByteArray()) + "." + DeviceKeys.b64(claims.toString().toByteArray())
        val der = ASN1Sequence.getInstance(sign(googleIssuer, signed.toByteArray()))
        // ES256 carries r and s as 32 bytes each, not DER.
        val rs = (0..1).map { BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(it)).value) }
        return signed + "." + DeviceKeys.b64(rs[0] + rs[1])
    }

    private fun p256(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** ECDSA P-256 with SHA-256, DER-encoded. */
    private fun sign(keys: KeyPair, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(data); sign() }

    /** rpIdHash, flags (user present 0x01, verified 0x04, credential included 0x40), counter. */
    private fun authData(rpId: String, flags: Int, count: Long): ByteArray =
        Jcs.sha256(rpId.toByteArray()) + byteArrayOf(flags.toByte()) +
            ByteArray(4) { (count shr (24 - 8 * it)).toByte() }

    private fun clientData(type: String, challenge: String, origin: String): String = DeviceKeys.b64(buildJsonObject {
        put("type", type)
        put("challenge", challenge)
        put("origin", origin)
        put("crossOrigin", false)
    }.toString().toByteArray())

    private fun credentialJson(id: ByteArray, response: JsonObject): String = buildJsonObject {
        put("id", DeviceKeys.b64(id))
        put("rawId", DeviceKeys.b64(id))
        put("type", "public-key")
        put("authenticatorAttachment", "platform")
        put("response", response)
        putJsonObject("clientExtensionResults") {}
    }.toString()

    private fun JsonObject.str(key: String): String = getValue(key).jsonPrimitive.contentOrNull ?: ""

    /** Just enough CBOR (RFC 8949) to write an attestation object and a COSE key. */
    private class Cbor {
        private val out = ByteArrayOutputStream()
        private fun head(major: Int, n: Int) {
            when {
                n < 24 -> out.write((major shl 5) or n)
                n < 256 -> { out.write((major shl 5) or 24); out.write(n) }
                else -> { out.write((major shl 5) or 25); out.write(n shr 8); out.write(n and 0xff) }
            }
        }
        fun int(v: Int) = if (v >= 0) head(0, v) else head(1, -1 - v)
        fun bytes(b: ByteArray) { head(2, b.size); out.write(b) }
        fun text(s: String) { val b = s.toByteArray(); head(3, b.size); out.write(b) }
        fun map(n: Int) = head(5, n)
        fun bytes(): ByteArray = out.toByteArray()
    }
}
