package app.being.assistant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One onboarding chat line; `true` marks the being's own words. */
@Composable
fun LazyItemScope.ChatLine(line: Pair<Boolean, String>) {
    // The first value picks the being's bubble.
    val (being, s) = line
    if (being) BeingBubble(s) else YouBubble(s)
}
