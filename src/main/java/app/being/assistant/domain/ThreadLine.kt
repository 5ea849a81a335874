package app.being.assistant.domain

/** One line of a thread. */
data class ThreadLine(val from: String, val text: String, val untrusted: Boolean)
