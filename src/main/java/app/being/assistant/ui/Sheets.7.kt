package app.being.assistant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.being.assistant.BeingViewModel
import app.being.assistant.R
import app.being.core.Verdict

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun RecordSheet(vm: BeingViewModel) {
    val p = LocalPalette.current
    // Dismissing clears the sheet.
    BeingSheet({ vm.setSheet(null) }) {
        SheetTitle(stringResource(R.string.record_title))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Dot(if (vm.chainOk) p.ok else p.no)
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            Text(stringResource(if (vm.chainOk) R.string.record_ok else R.string.record_broken), color = p.ink2, style = MaterialTheme.typography.bodyMedium)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
        // Rows follow vm.records order; an empty list shows only the status line.
        vm.records.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
                // The fixed 72dp width keeps message columns aligned across rows, even when clock
                // returns empty.
                Text(clock(r.ts), modifier = Modifier.width(72.dp), color = p.ink3, style = MaterialTheme.typography.labelMedium)
                Column(Modifier.weight(1f)) {
                    Text(r.plain, color = p.ink, style = MaterialTheme.typography.bodyLarge)
                    // Both whens have no else branch, so a new Verdict value must be mapped here
                    // and in the color below.
                    Text(
                        stringResource(when (r.decision) { Verdict.ALLOW -> R.string.record_done; Verdict.ASK -> R.string.record_asked; Verdict.DENY -> R.string.record_refused }),
                        color = when (r.decision) { Verdict.ALLOW -> p.ok; Verdict.ASK -> p.ember; Verdict.DENY -> p.no },
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

// Formats an ISO-8601 instant as local wall-clock time; empty when it can't be parsed.
private fun clock(ts: String): String =
    runCatching {
        // Ordered by what hides least in the code: "h:mm a" turns 13:05 local into "1:05 PM"; the
        // marker's wording follows the default locale.
        Instant.parse(ts).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a"))
    }.getOrDefault("")
