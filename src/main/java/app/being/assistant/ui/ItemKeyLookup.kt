package app.being.assistant.ui

internal class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
