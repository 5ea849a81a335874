package app.being.assistant.domain

import app.being.core.Answer
import app.being.core.Approval
import app.being.core.Challenges
import app.being.core.Decision
import app.being.core.DeviceAssertion
import app.being.core.DeviceProof
import app.being.core.Verdict

/**
 * The device consent ceremony for one [Approval]: the human sees what they
 * are allowing and signs the challenge derived from that approval with
 * their device key.
 *
 * Stateful handoff: [beginConfirm] to get the challenge to sign,
 * [confirmFailed] when the prompt does not succeed, [confirmed] when the
 * prompt hands back a signature over the challenge, [decline] for a no.
 */
class MoneyMoment(
    val approval: Approval,
    private val resolve: suspend (yes: Boolean, signed: DeviceAssertion?) -> Decision,
) {
    enum class Phase { SHOWING, CONFIRMING, APPROVED, DECLINED, REFUSED }

    /** Last decision from [resolve]; null until one arrives. */
    var lastDecision: Decision? = null
        private set

    var phase: Phase = Phase.SHOWING
        private set

    /**
     * Derived once from the approval, so only a signature over this approval's challenge can match
     * in confirmed.
     */
    private val challenge: ByteArray = Challenges.approval(approval)

    /**
     * Start the ceremony: hand back a copy of the consent challenge to sign
     * and enter [Phase.CONFIRMING].
     */
    fun beginConfirm(): ByteArray {
        // A second call, or one after a decision, throws IllegalStateException.
        check(phase == Phase.SHOWING) { "already $phase" }
        phase = Phase.CONFIRMING
        // Hands out a copy so the caller cannot change the stored challenge that confirmed
        // compares against.
        return challenge.copyOf()
    }

    /**
     * The ceremony produced a signature: resolve a yes with the device
     * signature over [challenge]. Returns the [Decision], or null when not
     * confirming or when the signature does not match what this moment
     * asked to consent to.
     */
    suspend fun confirmed(signed: SignedChallenge): Decision? {
        if (phase != Phase.CONFIRMING) return null
        // A wrong challenge or blank signature drops back to SHOWING without calling resolve, so
        // the human can try again.
        if (!signed.challenge.contentEquals(challenge) || signed.signatureB64.isBlank()) {
            phase = Phase.SHOWING
            return null
        }
        val assertion = DeviceAssertion(
            Challenges.hex(challenge),
            signed.signatureB64,
            signed.keyId,
        )
        val decision = resolve(true, assertion)
        lastDecision = decision
        // Any verdict other than ALLOW ends in REFUSED. APPROVED and REFUSED are both final.
        phase = if (decision.decision == Verdict.ALLOW) Phase.APPROVED else Phase.REFUSED
        return decision
    }

    /** Cancelled before a signature: back to showing, nothing resolved. */
    fun confirmFailed() {
        if (phase == Phase.CONFIRMING) phase = Phase.SHOWING
    }

    /**
     * The human declined (a normal path, not an error): resolves with a no.
     * Null when already decided.
     */
    suspend fun decline(): Decision? {
        // A no can come while showing or mid-prompt. Once decided, it returns null and resolve is
        // not called.
        if (phase != Phase.SHOWING && phase != Phase.CONFIRMING) return null
        val d = resolve(false, null)
        lastDecision = d
        phase = Phase.DECLINED
        return d
    }
}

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
