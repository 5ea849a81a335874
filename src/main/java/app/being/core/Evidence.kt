package app.being.core

/** What a standing can rest on. */
enum class Evidence {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinals.
     */
    REPLY_RECEIVED,

    EVENT_ON_CALENDAR,

    USER_CONFIRMED,

    RECORDED_OUTCOME,
}
