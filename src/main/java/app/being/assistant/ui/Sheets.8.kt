package app.being.assistant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.being.assistant.R
import app.being.assistant.domain.DoneCard

/** The proof sheet: what I did, how I know, the thread, the record. */
@Composable
fun ProofSheet(card: DoneCard, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    BeingSheet(onDismiss) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DoneMark(p.ok)
            Spacer(Modifier.width(10.dp))
            Text(card.title, style = MaterialTheme.typography.headlineSmall, color = p.ink)
        }
        SectionLabel(stringResource(R.string.proof_what_i_did))
        card.proof.steps.forEachIndexed { i, step ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                // Steps are numbered from one, so index 2 shows "3". The fixed 24dp width keeps
                // step text aligned for numbers up to two digits.
                Text("${i + 1}", Modifier.width(24.dp),
                    color = p.cool, style = MaterialTheme.typography.labelLarge)
                // weight(1f) gives the step the rest of the row, so long text wraps beside its
                // number.
                Text(step, modifier = Modifier.weight(1f),
                    color = p.ink, style = MaterialTheme.typography.bodyLarge)
            }
        }
        SectionLabel(stringResource(R.string.proof_how_i_know))
        Text(card.proof.evidence, color = p.ink, style = MaterialTheme.typography.bodyLarge)
        SectionLabel(stringResource(R.string.proof_thread))
        // An empty thread still shows its section label, with nothing under it.
        for (line in card.proof.thread) {
            // Modifier order matters here: the padding before glass spaces the cards apart outside
            // the shape, and the padding after it insets the text inside the glass.
            Column(
                Modifier.fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .glass(p, RoundedCornerShape(18.dp))
                    .padding(14.dp)
            ) {
                Text(line.from, color = p.ink3, style = MaterialTheme.typography.labelMedium)
                Text(line.text, Modifier.padding(top = 2.dp),
                    color = p.ink, style = MaterialTheme.typography.bodyLarge)
                // Only lines flagged untrusted get the ember dot and notice.
                if (line.untrusted) {
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Dot(p.ember); Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.proof_untrusted),
                            modifier = Modifier.weight(1f),
                            color = p.ink2, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        SectionLabel(stringResource(R.string.proof_record))
        Text(card.proof.record, color = p.ink, style = MaterialTheme.typography.bodyLarge)
    }
}
