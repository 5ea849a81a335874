/*
 * Gates an action on strong biometric authentication by having the user unlock a device-key
 * signature over a challenge. The confirm method checks readiness, takes a Signature from
 * DeviceKey and passes it to a BiometricPrompt as a CryptoObject. Only after the prompt succeeds
 * is the challenge fed into that signature and signed. Each outcome goes to onSigned or onFailed,
 * and sign turns this into a suspend call whose pair has the result on one side and null on the
 * other.
 */
package app.being.assistant.auth

import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import app.being.assistant.domain.SignedChallenge

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/** Asks the phone holder to approve an action by signing a challenge with the device key. */
class ConfirmItsYou(private val activity: FragmentActivity, val key: DeviceKey = DeviceKey()) {

    enum class Failure { CANCELLED, NOT_SET_UP, LOCKED, NOT_AVAILABLE, KEY_CHANGED, NO_KEY }

    /** Whether this device can authenticate at all, and if not, why. */
    fun ready(): Failure? = when (BiometricManager.from(activity)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
        BiometricManager.BIOMETRIC_SUCCESS -> null
        // Of the non-success states, only missing enrolment is told apart; every other state
        // becomes NOT_AVAILABLE.
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Failure.NOT_SET_UP
        else -> Failure.NOT_AVAILABLE
    }

    fun confirm(
        challenge: ByteArray,
        title: String,
        subtitle: String,
        cancel: String,
        onSigned: (SignedChallenge) -> Unit,
        onFailed: (Failure) -> Unit,
    ) {
        ready()?.let { onFailed(it); return }
        // The specific catch must come before the general one, so an invalidated key reports
        // KEY_CHANGED, other errors report NOT_AVAILABLE, and a null signer reports NO_KEY.
        val signature = try { key.signer() } catch (_: KeyPermanentlyInvalidatedException) {
            onFailed(Failure.KEY_CHANGED); return
        } catch (_: Exception) {
            onFailed(Failure.NOT_AVAILABLE); return
        } ?: run { onFailed(Failure.NO_KEY); return }

        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The signature is read back from the result rather than the local one, since
                    // the prompt hands back the signature its authentication unlocked.
                    val s = result.cryptoObject?.signature
                    if (s == null) { onFailed(Failure.NOT_AVAILABLE); return }
                    try {
                        s.update(challenge)
                        // The challenge is copied so later changes to the caller's array cannot
                        // alter the result, and a missing key id becomes "unknown".
                        onSigned(SignedChallenge(challenge.copyOf(), Base64.encodeToString(s.sign(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), key.keyId() ?: "unknown"))
                    } catch (_: Exception) { onFailed(Failure.NOT_AVAILABLE) }
                }
                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    onFailed(when (code) {
                        // For example, tapping the cancel button yields ERROR_NEGATIVE_BUTTON,
                        // which maps to CANCELLED, not to an error.
                        BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> Failure.CANCELLED
                        BiometricPrompt.ERROR_NO_BIOMETRICS -> Failure.NOT_SET_UP
                        BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> Failure.LOCKED
                        else -> Failure.NOT_AVAILABLE
                    })
                }
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title).setSubtitle(subtitle).setNegativeButtonText(cancel)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            // Require an explicit confirmation after a passive biometric match.
            .setConfirmationRequired(true)
            .build()
        // Passing the signature as a CryptoObject ties this key use to this one authentication.
        prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
    }

    /** Suspend form of [confirm]. */
    suspend fun sign(challenge: ByteArray, title: String, subtitle: String, cancel: String): Pair<SignedChallenge?, Failure?> =
        suspendCancellableCoroutine { cont ->
            confirm(challenge, title, subtitle, cancel,
                onSigned = { if (cont.isActive) cont.resume(it to null) },
                onFailed = { if (cont.isActive) cont.resume(null to it) })
        }
}
