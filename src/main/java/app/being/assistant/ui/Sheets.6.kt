package app.being.assistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.being.assistant.BeingViewModel
import app.being.assistant.R
import app.being.core.Label

// Feature surfaces rise from the bottom, like a curtain. They share the palette.

@Composable
fun BeingSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalPalette.current
    // Only the top corners are rounded because the sheet sits flush against the bottom edge.
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    // The dimmed backdrop fills the screen, so a tap anywhere outside the sheet calls onDismiss.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.36f)).pointerInput(Unit) {
        detectTapGestures { onDismiss() }
    }) {
        // Taps on the sheet itself are consumed so they don't dismiss it.
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().glass(p, shape).padding(22.dp)
            .pointerInput(Unit) { detectTapGestures { } }) {
            Column { content() }
        }
    }
}

@Composable
fun SheetTitle(text: String) {
    val p = LocalPalette.current
    Text(text, style = MaterialTheme.typography.headlineSmall, color = p.ink)
    // The title carries its own 14dp gap, so callers add no spacing below it.
    Spacer(Modifier.height(14.dp))
}

// ── Memory sheet: you can see, and forget ─────────

@Composable
fun MemorySheet(vm: BeingViewModel) {
    val p = LocalPalette.current
    // Dismissing clears the view model's open sheet, so closing goes through the same state that
    // opened it.
    BeingSheet({ vm.setSheet(null) }) {
        SheetTitle(stringResource(R.string.memory_title))
        Text(stringResource(R.string.memory_note), color = p.ink2, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // The list is read as it stands during composition. When it is empty, only the title and
        // note show.
        val mem = vm.memory
        mem.forEach { m ->
            val trusted = m.source.trusted
            // A row whose source is not trusted gets the ember tint and ember dot. A trusted one
            // keeps the plain glass and an ok dot.
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)
                    .glass(p, RoundedCornerShape(18.dp), if (trusted) null else p.emberTint).padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Dot(if (trusted) p.ok else p.ember)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(sourceWords(m.source)),
                        color = p.ink3,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        stringResource(R.string.forget),
                        color = p.cool,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.clickable { vm.forget(m.id) }.padding(6.dp),
                    )
                }
                Text(m.text, color = p.ink, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * Any label other than USER and CONNECTOR falls to the email wording, including labels added
 * later.
 */
private fun sourceWords(l: Label) = when (l) {
    Label.USER -> R.string.src_you
    Label.CONNECTOR -> R.string.src_calendar
    else -> R.string.src_email
}
