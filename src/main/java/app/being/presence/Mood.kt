package app.being.presence

/**
 * Mood says WHAT the being is doing (macro). The sim smooths every channel
 * between moods, so changing mood glides — nothing pops.
 */
enum class Mood { CALM, WORKING, ALERT, DONE, SPEAKING, LISTENING, STOPPED }
