package app.being.assistant.ui

// Default content type for a list item: none.
internal object NoItemKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
