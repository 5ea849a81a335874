package app.being.assistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.being.assistant.BeingViewModel
import app.being.assistant.R
import app.being.assistant.auth.ConfirmItsYou
import app.being.assistant.auth.PhoneHardwareKey
import app.being.assistant.domain.Sheet
import app.being.assistant.domain.ThemeChoice

@Composable
fun SettingsSheet(vm: BeingViewModel, confirm: ConfirmItsYou) {
    val palette = LocalPalette.current
    // This state is local to the composable, so an open rename dialog is dropped when the settings
    // sheet leaves composition.
    var renaming by remember { mutableStateOf(false) }
    // Labels for the confirmation prompts behind adding this phone and resuming.
    val promptTitle = stringResource(R.string.money_prompt_title)
    val resumeLabel = stringResource(R.string.resume_all)
    val cancel = stringResource(R.string.cancel)
    val addSub = stringResource(R.string.add_phone_prompt_sub)
    // One asker is shared: PermitAskHost hosts it here and PermissionsSection uses it below.
    val askPermit = rememberPermitAsker()
    PermitAskHost(askPermit)
    BeingSheet(onDismiss = { vm.setSheet(null) }) {
        SheetTitle(stringResource(R.string.settings_title))
        SectionLabel(stringResource(R.string.this_phone_section))
        RuleRow(
            stringResource(R.string.rule_see_screen),
            stringResource(
                if (vm.prefs.screenConsent) R.string.power_on else R.string.power_off,
            ),
            onClick = { vm.setSheet(Sheet.SEE_SCREEN) },
            valueColor = palette.cool,
        )
        RuleRow(
            stringResource(R.string.this_phone_row),
            stringResource(
                if (vm.phoneAdded) R.string.this_phone_added else R.string.this_phone_not_added,
            ),
        )
        // Only one of the two buttons shows at a time, chosen by vm.phoneAdded.
        if (vm.phoneAdded) {
            PillButton(
                stringResource(R.string.remove_this_phone),
                onClick = { vm.removeThisPhone() },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // stringResource can only be called during composition, so the prompt labels are read
            // above and captured here. A new PhoneHardwareKey is built on each tap.
            PillButton(
                stringResource(R.string.add_this_phone),
                onClick = {
                    vm.setUpThisPhone(PhoneHardwareKey(confirm, promptTitle, addSub, cancel))
                },
                modifier = Modifier.fillMaxWidth(),
                primary = true,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Channels are refreshed before the sheet switches to CHANNELS. The row shows the label
        // for the current primary channel.
        RuleRow(
            stringResource(R.string.channels_title),
            stringResource(channelLabel(vm.channels.primary)),
            onClick = {
                vm.refreshChannels()
                vm.setSheet(Sheet.CHANNELS)
            },
            valueColor = palette.cool,
        )
        Spacer(Modifier.height(16.dp))
        PermissionsSection(askPermit)
        Spacer(Modifier.height(16.dp))
        SectionLabel(stringResource(R.string.you_section))
        RuleRow(
            stringResource(R.string.my_name_row),
            vm.displayName,
            onClick = { renaming = true },
            valueColor = palette.cool,
        )
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.look_row),
                Modifier.weight(1f),
                color = palette.ink,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Each chip is active only when prefs.theme matches it exactly. Any other theme value
            // leaves both chips inactive.
            GlassChip(
                stringResource(R.string.theme_night),
                onClick = { vm.setTheme(ThemeChoice.DARK) },
                active = vm.prefs.theme == ThemeChoice.DARK,
            )
            GlassChip(
                stringResource(R.string.theme_day),
                onClick = { vm.setTheme(ThemeChoice.LIGHT) },
                active = vm.prefs.theme == ThemeChoice.LIGHT,
            )
        }
        Spacer(Modifier.height(16.dp))
        SectionLabel(stringResource(R.string.about_section))
        RuleRow(
            stringResource(R.string.about_name),
            stringResource(R.string.about_version, "0.4.1"),
        )
        Text(
            stringResource(R.string.about_line),
            Modifier.padding(bottom = 8.dp),
            color = palette.ink2,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        // Pausing is a plain tap; resuming has to be confirmed first.
        if (!vm.stopped) {
            PillButton(
                stringResource(R.string.pause_all),
                onClick = { vm.pause() },
                modifier = Modifier.fillMaxWidth(),
                fill = palette.no.copy(alpha = 0.16f),
            )
            Text(
                stringResource(R.string.pause_note),
                Modifier.padding(top = 8.dp),
                color = palette.ink2,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Resuming first asks the view model for a challenge and passes it to the confirm
            // prompt. Only a confirmed answer reaches vm.resume. Cancelling does nothing, so the
            // app stays paused.
            PillButton(
                resumeLabel,
                onClick = {
                    val challenge = vm.resumeChallenge()
                    confirm.confirm(
                        challenge,
                        promptTitle,
                        resumeLabel,
                        cancel,
                        { answer -> vm.resume(answer) },
                        {},
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                primary = true,
            )
        }
    }
    // The rename dialog sits outside BeingSheet. Saving passes the entered text to vm.rename, and
    // both saving and dismissing close the dialog.
    if (renaming) {
        RenameDialog(
            initial = vm.displayName,
            onSave = {
                vm.rename(it)
                renaming = false
            },
            onDismiss = { renaming = false },
        )
    }
}
