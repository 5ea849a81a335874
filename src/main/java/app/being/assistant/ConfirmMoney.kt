/*
 * Confirms a money moment with a signed challenge, then mirrors its phase and a status note into
 * the view model.
 */
package app.being.assistant

import app.being.assistant.domain.MoneyMoment
import app.being.assistant.domain.SignedChallenge

internal suspend fun BeingViewModel.confirmMoney(m: MoneyMoment, signed: SignedChallenge) {
    // A throw marks the moment failed and returns before afterMoney runs.
    runCatching { m.confirmed(signed) }.getOrElse {
        m.confirmFailed()
        moneyPhase = m.phase
        moneyNote = resolveString(R.string.wire_not_connected); return
    }
    moneyPhase = m.phase
    moneyNote = resolveString(when {
        m.phase == MoneyMoment.Phase.APPROVED -> R.string.money_paid
        else -> R.string.money_refused
    })
    afterMoney(m)
}
