// Stand-in for a phone's biometric sensor (fingerprint / face) behind the framework
// android.hardware.biometrics.BiometricPrompt, which androidx.biometric uses on API 28+: a Robolectric
// shadow that answers every prompt at once as the owner would. It is NOT a real sensor: nothing is
// shown or read, the answer is whatever the host harness set (see OwnerAnswer).
package app.being.host

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.security.keystore.KeyProperties
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.util.concurrent.Executor

/** How the owner answers the next prompts: confirm, or one of the framework's error codes. */
enum class OwnerAnswer(val error: Int?, val message: String) {
    CONFIRM(null, ""),
    CANCEL(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"),
    LOCKED_OUT(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts. Try again later."),
    NOT_ENROLLED(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "No biometrics enrolled"),
}

@Implements(BiometricPrompt::class, minSdk = 28)
class BiometricSensorStandIn {

    @Implementation
    fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
        answer(null, cancel, executor, callback)

    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) = answer(crypto, cancel, executor, callback)

    private fun answer(
        crypto: BiometricPrompt.CryptoObject?,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        prompts++
        val a = owner
        executor.execute {
            if (cancel.isCanceled) return@execute
            val code = a.error
            // The result's constructor is hidden in the SDK; android-all has it.
            if (code == null) {
                // A biometric answer lets the prompt's key sign once, as the keystore's auth token does.
                if (crypto != null) AndroidKeyStoreStandIn.current()?.granted = KeyProperties.AUTH_BIOMETRIC_STRONG
                callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
            } else {
                callback.onAuthenticationError(code, a.message)
            }
        }
    }

    companion object {
        /** What the owner does at the next prompts. */
        @JvmStatic var owner = OwnerAnswer.CONFIRM

        /** Prompts shown since the last reset. */
        @JvmStatic var prompts = 0

        @Resetter @JvmStatic
        fun reset() {
            owner = OwnerAnswer.CONFIRM
            prompts = 0
        }
    }
}
