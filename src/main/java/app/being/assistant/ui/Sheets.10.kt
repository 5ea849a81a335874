package app.being.assistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import app.being.assistant.data.rcString
import app.being.assistant.domain.ChannelKind
import app.being.assistant.domain.ChannelStatus
import app.being.assistant.domain.PrimaryRefusal

@Composable
fun ChannelsSheet(vm: BeingViewModel) {
    val p = LocalPalette.current
    val channels = vm.channels
    // The kind waiting for an address, or null when no address box is shown.
    var adding by remember { mutableStateOf<ChannelKind?>(null) }
    BeingSheet(onDismiss = { vm.setSheet(null) }) {
        SheetTitle(rcString("channels.title", R.string.channels_title))
        Text(
            rcString("channels.sub", R.string.channels_sub),
            color = p.ink2, style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            rcString("channels.offline_note", R.string.channels_offline_note),
            color = p.ink2, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Every kind gets a row, in declaration order, connected or not.
        for (kind in ChannelKind.entries) {
            val status = channels.statusOf(kind)
            val isPrimary = channels.primary == kind
            RuleRow(
                title = stringResource(channelLabel(kind)),
                value = stringResource(if (isPrimary) R.string.channels_primary else statusLabel(status)),
                color = if (isPrimary) p.cool else null,
            )
            Row(
                modifier = Modifier.padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (!isPrimary && channels.canBePrimary(kind)) {
                    GlassChip(
                        label = stringResource(R.string.channels_make_primary),
                        onClick = { vm.makePrimary(kind) },
                    )
                }
                // UNAVAILABLE also offers connect, so only other statuses reach the disconnect
                // branch.
                if (status == ChannelStatus.NOT_CONNECTED || status == ChannelStatus.UNAVAILABLE) {
                    // Kinds that need an address open the address box first; the rest connect at
                    // once with a null address.
                    GlassChip(
                        label = stringResource(R.string.channels_connect),
                        onClick = {
                            if (kind.needsAddress) adding = kind else vm.connectChannel(kind, null)
                        },
                    )
                } else if (kind != ChannelKind.APP_PUSH) {
                    // The app's own push channel offers no disconnect chip.
                    GlassChip(
                        label = stringResource(R.string.channels_disconnect),
                        onClick = { vm.disconnectChannel(kind) },
                    )
                }
            }
            // This note shows under the voice row whatever its status.
            if (kind == ChannelKind.VOICE_CALL) {
                Text(
                    stringResource(R.string.channels_voice_upgrade),
                    color = p.ink3, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Only one kind can wait for an address at a time; tapping another connect chip replaces
        // it. Clearing it after submit closes the box, whether or not the connection succeeds.
        adding?.let { kind ->
            TypeBox(
                onSubmit = { addr ->
                    vm.connectChannel(kind, addr)
                    adding = null
                },
                hint = stringResource(R.string.channels_address_hint),
            )
        }
        when (vm.channelRefusal) {
            // This reuses the voice-upgrade text shown under the voice row, but in the stronger
            // ink colour.
            PrimaryRefusal.PLAN_REQUIRED -> Text(
                stringResource(R.string.channels_voice_upgrade),
                color = p.ink, style = MaterialTheme.typography.bodyMedium,
            )
            PrimaryRefusal.NOT_CONNECTED -> Text(
                stringResource(R.string.channels_not_connected),
                color = p.ink, style = MaterialTheme.typography.bodyMedium,
            )
            null -> Unit
        }
    }
}
