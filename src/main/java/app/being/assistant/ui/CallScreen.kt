package app.being.assistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.being.assistant.R
import app.being.assistant.domain.CallCopy
import app.being.presence.LivingLight
import app.being.presence.Mood
import app.being.presence.rememberReducedMotion
import kotlinx.coroutines.delay

/**
 * The being's call, over everything: ringing with decline and answer, then, once [connected] or
 * answered, its words as captions with "show me" (the money-decisive action), "not now" and hang
 * up.
 */
@Composable
fun CallScreen(
    assistantName: String,
    connected: Boolean,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
    onMoneyDecisive: () -> Unit,
    onHangup: () -> Unit,
) {
    val p = LocalPalette.current
    var live by remember { mutableStateOf(connected) }
    val captions = listOf(
        stringResource(R.string.call_caption_1), stringResource(R.string.call_caption_2),
        stringResource(R.string.call_caption_3), stringResource(R.string.call_caption_4),
    )
    var heard by remember { mutableIntStateOf(1) }
    val still = LocalStill.current || rememberReducedMotion()
    // Once connected the captions come one at a time, as if spoken; all at once when still.
    LaunchedEffect(live) {
        if (!live) return@LaunchedEffect
        if (still) heard = captions.size
        while (heard < captions.size) {
            delay(1_600)
            heard++
        }
    }
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(Modifier.fillMaxSize().background(p.bg)) {
        Atmosphere(p, busy = !live)
        Column(
            Modifier.fillMaxSize().padding(start = 24.dp, top = top + 48.dp, end = 24.dp, bottom = bottom + 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LivingLight(
                if (live) Mood.SPEAKING else Mood.ALERT, Modifier.size(180.dp), p.dark,
                reducedMotion = still,
            )
            Text(
                if (live) assistantName else CallCopy.title(stringResource(R.string.call_is_calling), assistantName),
                Modifier.padding(top = 24.dp),
                color = p.ink,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            if (!live) {
                Text(stringResource(R.string.call_ringing), Modifier.padding(top = 6.dp), style = body(p.ink2))
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PillButton(stringResource(R.string.call_decline), onDecline, Modifier.weight(1f), fill = p.no)
                    PillButton(
                        stringResource(R.string.call_answer),
                        { live = true; onAnswer() },
                        Modifier.weight(1f),
                        fill = p.ok,
                    )
                }
            } else {
                Spacer(Modifier.height(28.dp))
                for (line in captions.take(heard)) {
                    Text(
                        line,
                        Modifier.padding(vertical = 4.dp),
                        textAlign = TextAlign.Center,
                        style = body(p.ink, 500, 18f),
                    )
                }
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PillButton(stringResource(R.string.call_not_now), onHangup, Modifier.weight(1f))
                    PillButton(stringResource(R.string.call_show_me), onMoneyDecisive, Modifier.weight(1f), primary = true)
                }
                Spacer(Modifier.height(12.dp))
                PillButton(stringResource(R.string.call_end), onHangup, Modifier.fillMaxWidth(), fill = p.no)
            }
        }
    }
}
