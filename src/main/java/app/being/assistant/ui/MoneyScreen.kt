package app.being.assistant.ui

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.being.assistant.BeingViewModel
import app.being.assistant.R
import app.being.assistant.auth.ConfirmItsYou
import app.being.assistant.domain.MoneyMoment

private val AMBER_INK = Color(0xFFF7EDE4)
private val AMBER = Color(0xFFFFBE8C)

/**
 * The approval screen for a pending money moment. Its "yes" is confirmed through [ConfirmItsYou]; a failed or
 * cancelled confirmation is reported back to the model with a matching message.
 */
@Composable
fun MoneyScreen(vm: BeingViewModel, confirm: ConfirmItsYou) {
    // With no pending money moment the screen draws nothing.
    val money = vm.money ?: return
    val approval = money.approval

    // A gate that can be overlaid or screenshotted isn't a gate: the "yes" must not be a tap-jacked one, and the
    // approval it clicks must never be captured. Hold exactly as long as this moment is on screen.
    val view = LocalView.current
    val context = LocalContext.current
    // With no activity found, no window flag is set and only the touch filter applies.
    val activity = context.findActivity()
    // Keyed on Unit so recomposition never re-adds the flag or re-saves the touch setting; both
    // are undone only when this screen leaves composition.
    DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The prior value is saved so disposal restores it instead of forcing it off for the rest
        // of the view's life.
        val wasObscured = view.filterTouchesWhenObscured
        view.filterTouchesWhenObscured = true
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            view.filterTouchesWhenObscured = wasObscured
        }
    }
    // Back closes the moment through closeMoney; it doesn't call moneyDecline.
    BackHandler {
        vm.closeMoney()
    }

    // Messages are resolved here because stringResource can only be called during composition, not
    // inside the confirmation callbacks below.
    val failCancelled = stringResource(R.string.money_fail_cancelled)
    val failSetup = stringResource(R.string.money_fail_setup)
    val failLocked = stringResource(R.string.money_fail_locked)
    val failUnavailable = stringResource(R.string.money_fail_unavailable)
    val keyChanged = stringResource(R.string.confirm_key_changed)
    val needsPhone = stringResource(R.string.yes_needs_phone)
    val promptTitle = stringResource(R.string.money_prompt_title)
    // A missing amount is shown as an empty string in the prompt subtitle.
    val promptSubtitle = stringResource(
        R.string.money_prompt_subtitle,
        approval.shown.amount ?: "",
        approval.shown.who,
    )
    val cancelLabel = stringResource(R.string.cancel)

    // Any of these three phases counts as answered.
    val answered = vm.moneyPhase == MoneyMoment.Phase.APPROVED ||
        vm.moneyPhase == MoneyMoment.Phase.DECLINED ||
        vm.moneyPhase == MoneyMoment.Phase.REFUSED

    // Creating a new account or handing over an email address is flagged as a lead.
    val lead = approval.shown.who.contains("new account", ignoreCase = true) ||
        approval.shown.whatData.contains("email", ignoreCase = true)

    MoneyView(
        amount = approval.shown.amount,
        who = approval.shown.who,
        whatData = approval.shown.whatData,
        why = approval.shown.why,
        consequence = approval.shown.consequence,
        stopped = lead,
        calm = answered,
        note = vm.moneyNote,
        onNotNow = { vm.moneyDecline() },
        onClose = { vm.closeMoney() },
        onPay = {
            // Fail closed: if the engine can't issue the release for any reason, there is NO yes.
            val released = vm.beginMoneyConfirm() ?: return@MoneyView
            confirm.confirm(
                challenge = released,
                title = promptTitle,
                subtitle = promptSubtitle,
                cancel = cancelLabel,
                onSigned = { key -> vm.moneyConfirmed(key) },
                onFailed = { failure ->
                    if (failure == ConfirmItsYou.Failure.KEY_CHANGED) vm.phoneKeyChanged()
                    vm.moneyConfirmFailed(
                        when (failure) {
                            // Exhaustive over every Failure, with no else branch, so a new failure
                            // kind won't compile until it is given a message.
                            ConfirmItsYou.Failure.CANCELLED -> failCancelled
                            ConfirmItsYou.Failure.NOT_SET_UP -> failSetup
                            ConfirmItsYou.Failure.LOCKED -> failLocked
                            ConfirmItsYou.Failure.NOT_AVAILABLE -> failUnavailable
                            ConfirmItsYou.Failure.KEY_CHANGED -> keyChanged
                            ConfirmItsYou.Failure.NO_KEY -> needsPhone
                        }
                    )
                },
            )
        },
    )
}

/** One labelled field on the approval card. */
@Composable
private fun MoneyLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = AMBER.copy(alpha = 0.8f),
            modifier = Modifier.width(96.dp),
        )
        // The label is fixed at 96dp, and the value takes the rest of the row's width.
        Text(value, style = MaterialTheme.typography.bodyLarge, color = AMBER_INK, modifier = Modifier.weight(1f))
    }
}
