package app.being.assistant.domain

/**
 * Tone setting kept in UserPrefs, which defaults to CALM_FRIEND.
 */
enum class Tone { CALM_FRIEND, PROFESSIONAL, MATCHES_ME }

/** Of three wordings, the one in this tone. */
fun <T> Tone.words(calm: T, pro: T, match: T): T = when (this) {
    Tone.CALM_FRIEND -> calm
    Tone.PROFESSIONAL -> pro
    Tone.MATCHES_ME -> match
}
