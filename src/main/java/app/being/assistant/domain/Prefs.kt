package app.being.assistant.domain

/**
 * Loads and saves the user's preferences.
 */
interface Prefs {
    fun load(): UserPrefs
    fun save(prefs: UserPrefs)
}
