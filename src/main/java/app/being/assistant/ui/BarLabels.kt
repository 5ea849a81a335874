package app.being.assistant.ui

/**
 * The labels the input bar shows. [hint] fills the field's placeholder with a name.
 */
class BarLabels(
    val attach: String,
    val photos: String,
    val files: String,
    val remove: String,
    val speak: String,
    val call: String,
    val send: String,
    val field: String,
    private val hintFmt: String,
) {
    /**
     * Every literal "%1$s" in the format is replaced by the name, and no other format specifier is
     * processed.
     */
    fun hint(name: String) = hintFmt.replace("%1\$s", name)
}
