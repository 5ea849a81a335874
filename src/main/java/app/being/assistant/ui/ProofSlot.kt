package app.being.assistant.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ProofSlot(private val state: HomeState, private val top: Dp, private val bottom: Dp) {
    @Composable
    fun Content() {
        // Shows the proof panel only while a proof is open.
        val p = state.proof ?: return
        // The extra 40dp is added to the top inset, so a 24dp inset puts the panel at 64dp.
        ProofPanel(p, Modifier.padding(top = top + 40.dp), bottom)
    }
}
