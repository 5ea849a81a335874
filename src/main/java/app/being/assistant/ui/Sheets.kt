package app.being.assistant.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Base bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BeingSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val palette = LocalPalette.current
    // skipPartiallyExpanded makes the sheet open fully, with no half-height resting state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = palette.sheet,
        contentColor = palette.ink,
        scrimColor = Color.Black.copy(alpha = 0.45f),
    ) {
        // The column scrolls so content taller than the sheet stays reachable. The 32dp bottom
        // padding keeps the last item off the edge.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
        ) { content() }
    }
}

@Composable
fun SheetTitle(text: String) {
    val palette = LocalPalette.current
    Text(
        text, color = palette.ink,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
fun SectionLabel(text: String) {
    val palette = LocalPalette.current
    Text(
        text, color = palette.ink3,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

/** A label/value row, tappable when [onClick] is provided. */
@Composable
fun RuleRow(title: String, value: String, onClick: (() -> Unit)? = null, accent: Color? = null) {
    val palette = LocalPalette.current
    // The clickable modifier comes before the padding, so the tap area includes the 10dp vertical
    // padding. Without onClick the row gets no click handling at all.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title whatever width remains after the 12dp spacer and the value.
        Text(title, color = palette.ink,
            style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        // The value is capped at 180dp, so a long value wraps inside that width instead of
        // squeezing the title out. Without accent it uses ink2.
        Text(value, color = accent ?: palette.ink2, textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.widthIn(max = 180.dp))
    }
}
