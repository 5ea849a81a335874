package app.being.assistant.domain

/** The words shown for a call. [title] fills the name into a format string. */
object CallCopy {
    /**
     * Uses the default locale. A malformed template throws instead of returning text.
     */
    fun title(template: String, name: String): String = String.format(template, name)
}
