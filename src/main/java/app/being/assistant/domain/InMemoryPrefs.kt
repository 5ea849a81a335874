/*
 * Keeps preferences only in this object's memory; nothing is persisted.
 */
package app.being.assistant.domain

class InMemoryPrefs(private var current: UserPrefs = UserPrefs()) : Prefs {
    override fun load(): UserPrefs = current
    override fun save(prefs: UserPrefs) {
        current = prefs
    }
}
