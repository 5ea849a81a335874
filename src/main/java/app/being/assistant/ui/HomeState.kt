package app.being.assistant.ui

import app.being.assistant.domain.Attachment
import app.being.assistant.domain.ChatItem
import app.being.assistant.domain.DoneCard
import app.being.presence.Mood

/**
 * Everything the screen shows, as one state object. Pure data.
 */
data class HomeState(
    val name: String,
    val status: String,
    val mood: Mood,
    val chat: List<ChatItem>,

    val needs: Int = 0,
    val draft: String = "",
    val attachment: Attachment? = null,

    val attachMenu: Boolean = false,
    val note: String? = null,
    val drawer: Boolean = false,

    val proof: DoneCard? = null,

    val paused: Boolean = false,
    val preview: Boolean = true,
    val toggles: Map<String, Boolean> = mapOf("calls" to true, "wa" to false, "digest" to true),

    val screenOn: Boolean = false,
    val chips: List<String> = emptyList(),
)
