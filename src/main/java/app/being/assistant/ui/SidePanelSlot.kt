/*
 * Wraps SidePanel in a composable that sizes the panel from the screen width it is given. It
 * passes home state, actions and the top and bottom insets through to SidePanel unchanged.
 */
package app.being.assistant.ui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Side panel: 86% of the screen width, at most 340dp.
internal class SidePanelSlot(
    private val state: HomeState,
    private val actions: HomeActions,
    private val width: Dp,
    private val top: Dp,
    private val bottom: Dp,
) {
    @Composable
    fun Content() {
        // For a width of 300dp, 0.86 gives 258dp, which is under the cap and is used. For 500dp it
        // gives 430dp, so minOf picks 340dp.
        SidePanel(
            state,
            actions,
            Modifier
                .width(minOf(340.dp, width * 0.86f))
                .fillMaxHeight(),
            top,
            bottom,
        )
    }
}
