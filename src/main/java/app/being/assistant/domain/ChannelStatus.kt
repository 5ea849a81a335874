package app.being.assistant.domain

/** How connected one channel is right now. */
enum class ChannelStatus(val wire: String) {
    /**
     * Wire values are what of() matches against, so renaming one makes stored configs read as not
     * connected.
     */
    NOT_CONNECTED("not_connected"),
    PENDING("pending"),
    CONNECTED("connected"),

    /** Owner doesn't have it, or it can't run right now. */
    UNAVAILABLE("unavailable");

    /** Part of the plan. Not-connected and unavailable aren't. */
    val usable: Boolean get() = this == PENDING || this == CONNECTED

    companion object {
        /** Unknown or missing wire values read as not connected. */
        fun of(w: String?): ChannelStatus = entries.find { it.wire == w } ?: NOT_CONNECTED
    }
}
