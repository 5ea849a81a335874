package app.being.assistant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One onboarding chat line; `true` marks the being's own words. */
@Composable
fun LazyItemScope.OnboardingChatItem(lines: List<Pair<Boolean, String>>, i: Int) {
    // The first value picks the being's bubble; i must index lines.
    val (being, s) = lines[i]
    if (being) BeingBubble(s) else YouBubble(s)
}
