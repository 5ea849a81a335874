/*
 * Renders a section of phone powers, one row per power with its current state, and a sheet that
 * explains a single power. PhonePowers keeps the chosen power in remembered state: a row click
 * sets it, which composes Explainer, and the sheet's dismissal and close buttons call back to
 * clear it. Explainer shows three points about the power, then one action: opening a system
 * settings screen, launching a role request built by RoleRequester, or a disabled placeholder.
 */
package app.being.assistant.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.being.assistant.R
import app.being.assistant.device.DeviceRole
import app.being.assistant.device.RoleRequester
import app.being.assistant.device.RoleStep
import app.being.presence.LivingLight
import app.being.presence.Mood

/**
 * Maps RoleRequester's step for a role onto a row state: a held role reads as ON, a role that can
 * still be requested as OFF, NOT_READY as SOON and NOT_ON_THIS_PHONE as NOT_HERE. The when has no
 * else branch, so any new RoleStep value must be handled here for this to compile.
 */
private fun stateOfRole(context: Context, role: DeviceRole): PowerState =
    when (RoleRequester(context).step(role)) {
        RoleStep.ALREADY_HELD -> PowerState.ON
        RoleStep.REQUEST -> PowerState.OFF
        RoleStep.NOT_READY -> PowerState.SOON
        RoleStep.NOT_ON_THIS_PHONE -> PowerState.NOT_HERE
    }

/**
 * Ignores both arguments and answers LITE for every power.
 */
private fun stateOf(ctx: Context, power: Power): PowerState = PowerState.LITE

@Composable
fun PhonePowers() {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Which power's explainer is open; null means no sheet is shown. Held by remember, so it
    // survives recomposition but is lost when this leaves the composition.
    var selected by remember { mutableStateOf<Power?>(null) }

    SectionLabel(stringResource(R.string.powers_section))

    Power.entries.forEach { power ->
        val state = stateOf(context, power)
        // A row in the LITE state ignores clicks, so only other states can open the explainer.
        // Only ON gets the ok colour; every other state gets the cool one.
        RuleRow(
            title = stringResource(power.title),
            value = stringResource(state.words),
            onClick = { if (state != PowerState.LITE) selected = power },
            valueColor = if (state == PowerState.ON) palette.ok else palette.cool,
        )
    }

    // The close lambda resets selected to null, and on the next recomposition the sheet is no
    // longer composed.
    selected?.let { Explainer(it) { selected = null } }
}

@Composable
private fun Explainer(power: Power, onClose: () -> Unit) {
    val palette = LocalPalette.current
    val context = LocalContext.current

    // Whatever the role dialog returns, the sheet closes.
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { onClose() }

    BeingSheet(onDismiss = onClose) {
        LivingLight(
            mood = Mood.LISTENING,
            modifier = Modifier
                .size(96.dp)
                .align(Alignment.CenterHorizontally),
            dark = palette.dark,
            compact = true,
        )

        Text(
            text = stringResource(power.expTitle),
            color = palette.ink,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        )

        // Each point pairs a fixed heading resource with the power's own text, and the dot colour
        // marks its tone.
        Point(R.string.exp_do, power.expDo, palette.ok)
        Point(R.string.exp_never, power.expNever, palette.cool)
        Point(R.string.exp_know, power.expKnow, palette.ink3)

        Spacer(Modifier.height(16.dp))

        when (power) {
            Power.NOTIFICATIONS -> PillButton(
                stringResource(R.string.open_settings),
                onClick = {
                    runCatching {
                        // startActivity throws when no activity handles the intent. runCatching
                        // swallows that, so onClose still runs and the sheet closes either way.
                        context.startActivity(
                            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                        )
                    }
                    onClose()
                },
                primary = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Power.CALL_SCREENING -> {
                // requestIntent can return null. In that case the button is disabled and its click
                // does nothing. When it is not null, the click only launches the request, and the
                // launcher's result callback closes the sheet.
                val intent = RoleRequester(context).requestIntent(DeviceRole.CALL_SCREENING)
                PillButton(
                    stringResource(R.string.allow),
                    onClick = { intent?.let(roleLauncher::launch) },
                    primary = true,
                    enabled = intent != null,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Power.SCREEN -> PillButton(
                stringResource(R.string.open_settings),
                onClick = {
                    runCatching { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    onClose()
                },
                primary = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // TEXTING and PHONE get a disabled button with an empty handler.
            Power.TEXTING, Power.PHONE -> PillButton(
                stringResource(R.string.power_soon),
                onClick = {},
                enabled = false,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(8.dp))
        // Shown for every power, so any sheet can be closed without acting.
        PillButton(
            stringResource(R.string.not_now),
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun Point(title: Int, body: Int, color: Color) {
    val palette = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.padding(top = 6.dp)) {
            Dot(color)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), color = palette.ink3, style = MaterialTheme.typography.labelMedium)
            Text(stringResource(body), color = palette.ink, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
