package app.being.assistant.domain

/** Something the user sent, with the attachment it carried. */
data class YouSent(
    override val id: String,
    override val time: String,
    val text: String,
    val attachment: Attachment,
) : ChatItem
