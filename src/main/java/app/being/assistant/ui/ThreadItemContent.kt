/*
 * Renders one item of a lazy chat thread from a mixed list, choosing the layout by the runtime
 * type of the element at the index. State and actions go straight to ChatRow. The palette only
 * colours the separator text.
 */
package app.being.assistant.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.being.assistant.domain.ChatItem

// A String item is a centered separator line; a ChatItem is drawn as a chat row.
internal class ThreadItemContent(
    private val items: List<Any?>,
    private val palette: Palette,
    private val state: HomeState,
    private val actions: HomeActions,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Nulls and any other type render nothing, which leaves an empty lazy item. An index
        // outside the list throws from the list lookup.
        when (val o = items[index]) {
            is String -> Text(
                o, Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 2.dp),
                style = mona(13.5f).copy(color = palette.ink3, fontFeatureSettings = "tnum"),
                textAlign = TextAlign.Center,
            )
            is ChatItem -> ChatRow(o, state, actions)
            else -> {}
        }
    }
}
