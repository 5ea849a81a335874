/*
 * Requests and creates the owner's passkey through Android Credential Manager, using the Activity
 * in ActivityHolder to show the system UI. Each call builds request JSON from rpId and the
 * challenge with PasskeyJson, then parses the returned JSON. A missing activity, a blank rpId, a
 * wrong response type or a caught credential exception gives null. noneFound records whether the
 * last assertion found no passkey at all.
 */
package app.being.assistant.auth

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import app.being.core.OwnerPasskey
import app.being.core.PasskeyAssertion
import app.being.core.PasskeyAttestation
import app.being.core.PasskeyJson
import app.being.core.PasskeyMaker

/** The owner's passkey through the system Credential Manager flow; nothing is stored here. */
class CredentialPasskey(private val rpId: String, private val rpName: String) : OwnerPasskey, PasskeyMaker {

    /** True after an assertion that found no passkey for this site. */
    @Volatile var noneFound = false
        /**
         * Only assert writes this flag.
         */
        private set

    val ready get() = rpId.isNotBlank()

    override suspend fun assert(challenge: ByteArray): PasskeyAssertion? {
        // These early returns happen before the reset, so noneFound keeps its value from the
        // previous call.
        val activity = ActivityHolder.activity ?: return null
        if (!ready) return null
        // Cleared on each attempt so the flag describes only this assertion.
        noneFound = false
        return try {
            val manager = CredentialManager.create(activity)
            val response = manager.getCredential(activity,
                GetCredentialRequest(listOf(GetPublicKeyCredentialOption(PasskeyJson.getRequest(rpId, challenge)))))
            // Any credential that is not a public-key credential counts as no assertion.
            val cred = response.credential as? PublicKeyCredential ?: return null
            PasskeyJson.parseAssertion(cred.authenticationResponseJson)
        } catch (_: NoCredentialException) {
            // NoCredentialException is a subclass of GetCredentialException, so it must be caught
            // first to be told apart.
            noneFound = true
            null
        } catch (_: GetCredentialException) {
            null
        }
    }

    override suspend fun create(user: String, challenge: ByteArray): PasskeyAttestation? {
        val activity = ActivityHolder.activity ?: return null
        if (!ready) return null
        return try {
            val manager = CredentialManager.create(activity)
            val response = manager.createCredential(activity,
                CreatePublicKeyCredentialRequest(PasskeyJson.createRequest(rpId, rpName, user, challenge))
            ) as? CreatePublicKeyCredentialResponse ?: return null
            // A response with no registration JSON gives null rather than an empty parse.
            PasskeyJson.parseAttestation(response.registrationResponseJson ?: return null)
        } catch (_: CreateCredentialException) {
            null
        }
    }
}
