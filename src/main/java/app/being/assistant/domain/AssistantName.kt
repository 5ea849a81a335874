package app.being.assistant.domain

/** What the being is called on THIS phone. */
object AssistantName {

    /** Longest name kept, in code points. */
    const val MAX_CHARS = 24

    /**
     * What is actually shown. When there is no usable name, the fallback,
     * not an empty string.
     */
    fun display(prefs: UserPrefs, fallback: String): String =
        prefs.assistantName?.let { clean(it) } ?: fallback

    /**
     * One line, no control characters, no padding, bounded length.
     * Null when there is nothing left once the mess is removed: a name
     * that is all whitespace is no name at all.
     */
    fun clean(raw: String): String? =
        raw.filterNot { it.isISOControl() }
            .trim()
            .replace(SPACES, " ")
            .takeIf { it.isNotEmpty() }
            ?.codePoints()?.limit(MAX_CHARS.toLong())?.toArray()
            ?.let { String(it, 0, it.size).trim() } // Cutting may leave a trailing space
            ?.takeIf { it.isNotEmpty() }

    /**
     * Control characters are gone by now, so this only joins spaces. For example, "Ada \t Bo"
     * loses the tab and becomes "Ada Bo". Cutting by code points never splits a surrogate pair.
     */
    private val SPACES = Regex("""\s+""")
}
