package app.being.assistant.domain

/** One thing on the chat screen. */
sealed interface ChatItem {
    /**
     * Checked against already-shown ids, so an item's id has to stay the same each time it is
     * built.
     */
    val id: String
    val time: String
}
