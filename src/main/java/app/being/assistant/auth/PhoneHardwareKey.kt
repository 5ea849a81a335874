/*
 * Bridges HardwareKey to ConfirmItsYou: create makes a fresh key through confirm.key and returns
 * its public key and chain, while sign goes through the owner's prompt.
 */
package app.being.assistant.auth

import app.being.core.CreatedKey
import app.being.core.HardwareKey

/** The phone [HardwareKey]: real keystore creation and biometric use assurance. */
class PhoneHardwareKey(
    private val confirm: ConfirmItsYou,
    private val title: String,
    private val subtitle: String,
    private val cancel: String,
) : HardwareKey {
    override suspend fun create(attestationChallenge: ByteArray): CreatedKey? {
        // Creation is refused whenever ready() returns anything non-null.
        if (confirm.ready() != null) return null
        // A thrown exception or a missing public key yields null, not a partial key.
        return runCatching {
            confirm.key.create(attestationChallenge)
            CreatedKey(checkNotNull(confirm.key.publicKey()), confirm.key.chain())
        }.getOrNull()
    }

    override suspend fun sign(challenge: ByteArray): String? =
        confirm.sign(challenge, title, subtitle, cancel).first?.signatureB64
}
