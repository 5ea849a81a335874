@file:JvmName("MoneyMomentKt")

package app.being.assistant.domain

import app.being.core.Answer
import app.being.core.DeviceAssertion
import app.being.core.DeviceProof

/**
 * A signed device assertion is required only for a yes. A no is never
 * gated.
 *
 * A yes without a usable signature is not real consent, so it is
 * unanswerable (null) rather than answered with weaker proof.
 *
 * Map a [MoneyMoment] result onto an [Answer].
 */
fun moneyAnswer(
    yes: Boolean,
    signed: DeviceAssertion?,
    deviceId: String,
): Answer? = when {
    // A no is checked first, so it never needs a signature.
    !yes -> Answer.No
    // A blank signature counts as none.
    signed == null || signed.signature.isBlank() -> null
    else -> Answer.Yes(DeviceProof(deviceId, signed.signature, signed.keyId))
}
