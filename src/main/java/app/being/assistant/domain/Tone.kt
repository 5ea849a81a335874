package app.being.assistant.domain

/**
 * Tone setting kept in UserPrefs, which defaults to CALM_FRIEND.
 */
enum class Tone { CALM_FRIEND, PROFESSIONAL, MATCHES_ME }
