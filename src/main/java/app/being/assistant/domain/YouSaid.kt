package app.being.assistant.domain

/** Something the user said. */
data class YouSaid(
    override val id: String,
    override val time: String,
    val text: String,
) : ChatItem
