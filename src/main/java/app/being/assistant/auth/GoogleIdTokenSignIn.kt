package app.being.assistant.auth

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import app.being.assistant.domain.Account
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Real Google Identity: Credential Manager → Sign in with Google yields the signed Google ID
 * token for the backend to verify.
 *
 * A token needs the activity's window to show the account picker, so it is requested through
 * the remembered [ActivityHolder.activity]. `oneTap` returns null until that exists, when no
 * nonce is given, or when getting the credential fails. The [ready] check keeps a missing web
 * client id from crashing the app.
 */
class GoogleIdTokenSignIn(private val clientId: String) : SignIn {

    val ready: Boolean get() = clientId.isNotBlank()

    override suspend fun oneTap(nonce: String?): Account? {
        val activity = ActivityHolder.activity ?: return null
        // A blank client id means not configured. The nonce ties the issued ID token to this
        // sign-in attempt.
        if (!ready || nonce.isNullOrEmpty()) return null
        // Offers every Google account on the device, not only those that already authorized this
        // app.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(clientId)
            .setNonce(nonce)
            .build()
        val result = try {
            CredentialManager.create(activity).getCredential(activity, GetCredentialRequest(listOf(option)))
        } catch (e: GetCredentialException) {
            // The owner cancelling also arrives here as a GetCredentialException, so it returns
            // null like a failure.
            return null
        }
        val credential = result.credential
        return if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val google = GoogleIdTokenCredential.createFrom(credential.data)
            // id is the account email, which also serves as the name when there is no display
            // name.
            Account(name = google.displayName ?: google.id, email = google.id, idToken = google.idToken)
        } else {
            null
        }
    }
}
