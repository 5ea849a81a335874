package app.being.assistant.domain

import app.being.core.Label

/** Something the assistant remembers, with who said so. */
data class MemoryItem(val id: String, val text: String, val source: Label)
