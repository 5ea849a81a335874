package app.being.assistant.domain

/** A place the being can reach a person. [wire] is its spelling on the wire. */
enum class ChannelKind(
    val wire: String,
    /** Whether reaching someone here needs an address, such as a chat id or an email. */
    val needsAddress: Boolean = false,
) {
    APP_PUSH("app_push"),
    WHATSAPP("whatsapp"),
    SMS("sms"),
    TELEGRAM("telegram", needsAddress = true),
    SLACK("slack", needsAddress = true),
    EMAIL("email", needsAddress = true),
    VOICE_CALL("voice_call"),
    ;

    companion object {
        /**
         * A null or unknown spelling gives null, not an exception. The match is exact and
         * case-sensitive.
         */
        fun of(wire: String?): ChannelKind? = entries.firstOrNull { it.wire == wire }
    }
}
