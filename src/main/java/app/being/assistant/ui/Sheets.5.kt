package app.being.assistant.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.being.assistant.BeingViewModel
import app.being.assistant.R
import kotlin.text.take

/**
 * Creates the passkey. A note on what it protects comes first, then the
 * code field (at most 64 characters) and the create button.
 */
@Composable
fun PasskeySetupSheet(vm: BeingViewModel) {
    val p = LocalPalette.current
    // The code is held only while this sheet is in composition, so reopening the sheet starts with
    // an empty field.
    var code by remember { mutableStateOf("") }
    // Dismissing only clears the sheet and creates nothing.
    BeingSheet(onDismiss = { vm.setSheet(null) }) {
        SheetTitle(stringResource(R.string.passkey_setup_title))
        Text(
            stringResource(R.string.passkey_setup_note),
            color = p.ink2,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // Input over 64 characters, such as a long paste, is cut to its first 64 rather than
        // rejected. A 70-character paste keeps 64.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.take(64) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.passkey_label)) },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // The button passes the field exactly as typed, even when empty.
        PillButton(
            stringResource(R.string.passkey_create),
            onClick = { vm.createPasskey(code) },
            modifier = Modifier.fillMaxWidth(),
            accent = true,
        )
        Spacer(Modifier.height(16.dp))
    }
}
