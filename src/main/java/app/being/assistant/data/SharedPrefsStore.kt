/*
 * Keeps UserPrefs in a private SharedPreferences file, with one key per field. load reads every
 * key back with a default, and save writes them all in a single batched edit. Enums are stored by
 * constant name and read back through enumOr.
 */
package app.being.assistant.data

import android.content.Context
import app.being.assistant.domain.Prefs
import app.being.assistant.domain.ThemeChoice
import app.being.assistant.domain.Tone
import app.being.assistant.domain.UserPrefs

/** Plain SharedPreferences implementation of [Prefs]. */
class SharedPrefsStore(context: Context) : Prefs {
    private val sp = context.applicationContext.getSharedPreferences("being.prefs", Context.MODE_PRIVATE)

    /**
     * A missing key yields false or null, so a fresh install loads as not onboarded, with the
     * CALM_FRIEND tone and the DARK theme.
     */
    override fun load() = UserPrefs(
        onboarded = sp.getBoolean("onboarded", false),
        assistantName = sp.getString("assistant_name", null),
        tone = enumOr("tone", Tone.CALM_FRIEND),
        theme = enumOr("theme", ThemeChoice.DARK),
        slips = sp.getString("slips", null),
        whoMatters = sp.getString("who_matters", null),
        neverWithoutAsking = sp.getString("never_without_asking", null),
        ownerName = sp.getString("owner_name", null),
        ownerEmail = sp.getString("owner_email", null),
        coreUser = sp.getString("core_user", null),
        screenConsent = sp.getBoolean("screen_consent", false),
        screenAsked = sp.getBoolean("screen_asked", false),
    )

    override fun save(prefs: UserPrefs) {
        // apply updates memory at once and writes to disk in the background. A null putString
        // removes the key, so a cleared field loads back as null.
        sp.edit()
            .putBoolean("onboarded", prefs.onboarded)
            .putString("assistant_name", prefs.assistantName)
            .putString("tone", prefs.tone.name)
            .putString("theme", prefs.theme.name)
            .putString("slips", prefs.slips)
            .putString("who_matters", prefs.whoMatters)
            .putString("never_without_asking", prefs.neverWithoutAsking)
            .putString("owner_name", prefs.ownerName)
            .putString("owner_email", prefs.ownerEmail)
            .putString("core_user", prefs.coreUser)
            .putBoolean("screen_consent", prefs.screenConsent)
            .putBoolean("screen_asked", prefs.screenAsked)
            .apply()
    }

    /**
     * A stored name that matches no constant falls back to the default, and so does an absent key.
     */
    private inline fun <reified E : Enum<E>> enumOr(key: String, default: E): E =
        sp.getString(key, null)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: default
}
