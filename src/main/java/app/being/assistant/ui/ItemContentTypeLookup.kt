package app.being.assistant.ui

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and the contentType function sees only the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
