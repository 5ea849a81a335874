package app.being.assistant.domain

/**
 * Why no turn could be run at all.
 */
enum class PrimaryRefusal { PLAN_REQUIRED, NOT_CONNECTED }
