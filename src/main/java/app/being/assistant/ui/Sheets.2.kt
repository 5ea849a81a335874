package app.being.assistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.being.assistant.BeingViewModel
import app.being.assistant.R
import app.being.core.Method

// Lists the pending approvals in a sheet, each with its shown details and answer buttons.
@Composable
fun NeedsYouSheet(vm: BeingViewModel) {
    val p = LocalPalette.current
    // Dismissing the sheet clears it by setting the sheet to null.
    BeingSheet({ vm.setSheet(null) }) {
        SheetTitle(stringResource(R.string.needs_you_title))

        // With no pending approvals, the empty note shows and the loop below draws nothing.
        if (vm.pending.isEmpty()) {
            Text(stringResource(R.string.needs_you_empty),
                style = MaterialTheme.typography.bodyLarge, color = p.ink2)
        }

        vm.pending.forEach { a ->
            val isPasskey = a.method == Method.PASSKEY
            // The outer padding spaces the cards apart, and the inner padding insets the text
            // inside the glass. Only passkey cards get the ember tint.
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)
                .glass(p, RoundedCornerShape(20.dp), if (isPasskey) p.emberTint else null)
                .padding(16.dp)) {
                Text(a.shown.who, style = MaterialTheme.typography.titleMedium, color = p.ink)
                // The amount line shows only when the approval carries one.
                a.shown.amount?.let { Text(it, style = MaterialTheme.typography.headlineSmall, color = p.ember) }
                Text(a.shown.why, style = MaterialTheme.typography.bodyMedium, color = p.ink2,
                    modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(12.dp))
                if (isPasskey) {
                    // Passkey approvals open the money view instead of being answered here.
                    PillButton(stringResource(R.string.look_at_it), { vm.openMoney(a.id) },
                        Modifier.fillMaxWidth(), true, p.ember)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both buttons pass the approval's own method along with the answer. Equal
                        // weights give Yes and No half the row each.
                        PillButton(stringResource(R.string.yes), { vm.answerAsk(a.id, a.method, true) },
                            Modifier.weight(1f), true)
                        PillButton(stringResource(R.string.no), { vm.answerAsk(a.id, a.method, false) },
                            Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
