package app.being.assistant.domain

/** A message from the being. */
data class BeingSays(override val id: String, override val time: String, val text: String) : ChatItem
