package app.being.assistant.domain

import app.being.core.Method

/** A question being put to the human (an approval), rendered as a card. */
data class AskCard(
    override val id: String,
    override val time: String,
    val text: String,
    val approvalId: String,
    /** How this question is to be answered. */
    val method: Method,
    /** The user's answer, yes (true) or no (false). Null while open. */
    val answer: Boolean? = null,
) : ChatItem
