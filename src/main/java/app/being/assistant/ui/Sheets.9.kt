package app.being.assistant.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.being.assistant.BeingViewModel
import app.being.assistant.R
import app.being.assistant.auth.ConfirmItsYou
import app.being.assistant.domain.ChannelKind
import app.being.assistant.domain.ChannelStatus

@Composable
fun RenameDialog(current: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // Seeded once from current and not re-keyed, so a new current while the dialog is open does
    // not reset the field. Each edit keeps only the first 48 characters, so pasted longer text is
    // cut to 48.
    var text by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(text) }) { Text(stringResource(R.string.rename_confirm), color = p.accent, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = p.ink3) } },
        title = { Text(stringResource(R.string.rename_title), color = p.ink) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it.take(48) }, singleLine = true) },
        containerColor = p.bg2,
    )
}

/** Closing the sheet or tapping "Not now" marks the screen prompt as seen and dismisses the sheet. */
@Composable
fun SeeScreenSheet(vm: BeingViewModel, confirm: ConfirmItsYou) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val t1 = stringResource(R.string.money_prompt_title)
    val t2 = stringResource(R.string.screen_prompt_sub)
    val cancel = stringResource(R.string.cancel)
    // Both exits share this lambda, so dismissing the sheet by gesture also marks the prompt as
    // seen.
    val close: () -> Unit = { vm.screenAskSeen(); vm.setSheet(null) }
    BeingSheet(onClose = close) {
        SheetTitle(stringResource(R.string.see_screen_title))
        Text(
            stringResource(R.string.see_screen_body),
            color = p.ink,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.lite_unavailable), color = p.ink2,
            style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(12.dp))
        PillButton(
            stringResource(R.string.not_now),
            onClick = close,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Returns a string resource id, not text. The when has no else branch, so a new ChannelKind fails
 * to compile until it gets a label here.
 */
fun channelLabel(k: ChannelKind): Int = when (k) {
    ChannelKind.APP_PUSH -> R.string.ch_app_push; ChannelKind.WHATSAPP -> R.string.ch_whatsapp
    ChannelKind.SMS -> R.string.ch_sms; ChannelKind.TELEGRAM -> R.string.ch_telegram
    ChannelKind.SLACK -> R.string.ch_slack; ChannelKind.EMAIL -> R.string.ch_email
    ChannelKind.VOICE_CALL -> R.string.ch_voice_call
}
/**
 * Exhaustive over ChannelStatus for the same reason: a new status must be mapped here before the
 * code builds.
 */
private fun statusLabel(s: ChannelStatus): Int = when (s) {
    ChannelStatus.NOT_CONNECTED -> R.string.ch_status_not_connected
    ChannelStatus.PENDING -> R.string.ch_status_pending
    ChannelStatus.CONNECTED -> R.string.ch_status_connected
    ChannelStatus.UNAVAILABLE -> R.string.ch_status_unavailable
}
