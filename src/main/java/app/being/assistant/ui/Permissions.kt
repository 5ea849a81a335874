package app.being.assistant.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.being.assistant.R
import app.being.assistant.device.Permit
import app.being.assistant.device.PermitPlan
import app.being.assistant.device.PermitState
import app.being.assistant.device.Permits
import app.being.presence.LivingLight
import app.being.presence.Mood

/** The calm, plain-words view of a permit — for the list and the reason-first ask. */
fun Permit.title(): Int = when (this) {
    Permit.NOTIFICATIONS -> R.string.perm_notifications
    Permit.MICROPHONE -> R.string.perm_microphone
    Permit.CAMERA -> R.string.perm_camera
    Permit.PHOTOS -> R.string.perm_photos
    Permit.LOCATION -> R.string.perm_location
    Permit.CONTACTS -> R.string.perm_contacts
    Permit.CALENDAR -> R.string.perm_calendar
    Permit.ASSISTANT -> R.string.perm_assistant
}

fun Permit.why(): Int = when (this) {
    Permit.NOTIFICATIONS -> R.string.perm_notifications_why
    Permit.MICROPHONE -> R.string.perm_microphone_why
    Permit.CAMERA -> R.string.perm_camera_why
    Permit.PHOTOS -> R.string.perm_photos_why
    Permit.LOCATION -> R.string.perm_location_why
    Permit.CONTACTS -> R.string.perm_contacts_why
    Permit.CALENDAR -> R.string.perm_calendar_why
    Permit.ASSISTANT -> R.string.perm_assistant_why
}

/** Plain words for a [PermitState]. */
fun PermitState.words(): Int = when (this) {
    PermitState.ON -> R.string.power_on
    PermitState.APPROXIMATE -> R.string.perm_approx
    PermitState.OFF -> R.string.power_off
    PermitState.BLOCKED -> R.string.perm_blocked
    PermitState.PER_USE -> R.string.perm_per_use
    PermitState.NOT_HERE -> R.string.power_not_here
}

/** Unwraps a context to the hosting [Activity], or null if there is none. */
fun Context.activity(): Activity? {
    var c: Context = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

@Composable
fun rememberPermitAsker(): PermitAsker = remember { PermitAsker() }

/** Hosts the ask-sheet + hand-off launchers for [asker]. Place one per screen. */
@Composable
fun PermitAskHost(asker: PermitAsker) {
    val context = LocalContext.current
    val permits = remember(context) { Permits(context) }

    // Reads the continuation before clearing pending, so it can still run after the sheet closes
    // and may open a new ask. The tick bump makes every list keyed on it re-read the states.
    val settle: () -> Unit = {
        val continuation = asker.pending?.second
        asker.pending = null
        asker.tick++ // re-read after the user gets back
        continuation?.invoke()
    }
    val runtimeResult = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { settle() }
    // Returns from the system settings screen — also re-read powers after this.
    val settingsResult = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { settle() }

    // The sheet shows only while an ask is pending. The state is read fresh on each composition of
    // this block.
    asker.pending?.let { (permit, _) ->
        val state = permits.state(permit, context.activity())
        // Runtime permissions are asked on the system dialog; the assistant
        // goes to the first settings screen that resolves, otherwise to the app's settings.
        val runtime = PermitPlan.nextRequest(permit, Build.VERSION.SDK_INT, state)
        ReasonSheet(
            permit = permit,
            state = state,
            onAllow = {
                when {
                    runtime.isNotEmpty() -> {
                        // The permit is marked as asked before the system dialog launches.
                        permits.markAsked(permit)
                        runtimeResult.launch(runtime.toTypedArray())
                    }
                    // The assistant has no runtime permission, so it always arrives here with an
                    // empty request. If none of its settings screens resolves, the sheet just
                    // closes.
                    permit == Permit.ASSISTANT -> {
                        val resolvable = permits.assistantSettings().firstOrNull {
                            it.resolveActivity(context.packageManager) != null
                        }
                        if (resolvable != null) settingsResult.launch(resolvable) else settle()
                    }
                    // The system dialog is not used for these two states. Both go to the app's
                    // settings page.
                    state == PermitState.BLOCKED || state == PermitState.ON -> {
                        settingsResult.launch(permits.appSettings())
                    }
                    else -> settle()
                }
            },
            onClose = settle
        )
    }
}

/** The reason-first sheet for one permit: why it is asked, an action fitting its state, and "not now". */
@Composable
fun ReasonSheet(permit: Permit, state: PermitState, onAllow: () -> Unit, onClose: () -> Unit) {
    val p = LocalPalette.current
    BeingSheet(onDismiss = onClose) {
        LivingLight(Mood.LISTENING, Modifier.size(88.dp).align(Alignment.CenterHorizontally), p.dark, true)
        Text(
            text = stringResource(permit.title()),
            style = MaterialTheme.typography.headlineSmall,
            color = p.ink,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )
        Text(
            stringResource(permit.why()),
            style = MaterialTheme.typography.bodyLarge,
            color = p.ink2,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
        )

        // The assistant's OFF case must come before the generic OFF case, or it would show
        // "continue". PER_USE and NOT_HERE get no action, only "not now".
        val actionLabel = when {
            state == PermitState.APPROXIMATE -> R.string.perm_precise
            state == PermitState.OFF && permit == Permit.ASSISTANT -> R.string.perm_open_android
            state == PermitState.OFF -> R.string.perm_continue
            state == PermitState.BLOCKED || state == PermitState.ON -> R.string.perm_open_android
            else -> null
        }
        actionLabel?.let {
            PillButton(
                text = stringResource(it),
                onClick = onAllow,
                modifier = Modifier.fillMaxWidth(),
                primary = state != PermitState.ON
            )
        }
        Spacer(Modifier.height(8.dp))
        PillButton(
            text = stringResource(R.string.not_now),
            onClick = onClose,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * The settings permissions section: one row per permit with its plain
 * status. Re-reads on every resume and after every ask.
 */
@Composable
fun PermissionsSection(asker: PermitAsker) {
    val context = LocalContext.current
    val permits = remember(context) { Permits(context) }

    // Bumped on resume so states re-read after a round-trip to settings.
    var resumeTick by remember { mutableIntStateOf(0) }
    // This also fires on the first resume. Nothing needs undoing on pause, so the pause handler is
    // empty.
    LifecycleResumeEffect(Unit) {
        resumeTick++
        onPauseOrDispose { }
    }

    val activity = context.activity()
    // The states are not observable. Changing either counter recreates this block, so every state
    // is read again.
    key(asker.tick, resumeTick) {
        // Row order follows the declaration order of Permit.
        val rows = Permit.entries.map { it to permits.state(it, activity) }
        PermissionsList(rows = rows, onTap = { asker.open(it) })
    }
}

/**
 * The permission rows: permit title · plain words, the reason below in
 * soft gray, and a tap target for the permits that can change here.
 * NOT_HERE / PER_USE rows take no tap.
 */
@Composable
fun PermissionsList(
    rows: List<Pair<Permit, PermitState>>,
    onTap: (Permit) -> Unit,
) {
    val p = LocalPalette.current
    SectionLabel(stringResource(R.string.perm_section))
    Text(
        stringResource(R.string.perm_intro),
        style = MaterialTheme.typography.bodyMedium,
        color = p.ink2,
        modifier = Modifier.padding(bottom = 4.dp)
    )
    rows.forEach { (permit, state) ->
        val words = stringResource(state.words())
        // Quiet rows get a null click handler, so they take no tap.
        val quiet = state == PermitState.NOT_HERE || state == PermitState.PER_USE
        RuleRow(
            title = stringResource(permit.title()),
            value = words,
            onClick = if (quiet) null else ({ onTap(permit) }),
            valueColor = if (state == PermitState.ON) p.ok else p.cool
        )
        Text(
            stringResource(permit.why()),
            style = MaterialTheme.typography.bodySmall,
            color = p.ink3,
            modifier = Modifier.padding(bottom = 6.dp)
        )
    }
}
