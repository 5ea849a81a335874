package app.being.assistant.domain

/** The user's settings. */
data class UserPrefs(
    val onboarded: Boolean = false,
    val assistantName: String? = null,
    val tone: Tone = Tone.CALM_FRIEND,
    val theme: ThemeChoice = ThemeChoice.DARK,
    val slips: String? = null,
    val whoMatters: String? = null,
    val neverWithoutAsking: String? = null,
    val ownerName: String? = null,
    val ownerEmail: String? = null,
    val coreUser: String? = null,
    val screenConsent: Boolean = false,
    val screenAsked: Boolean = false,
)
