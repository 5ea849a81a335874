package app.being.assistant.domain

/** A chat card tied to a money approval. */
data class MoneyCard(
    override val id: String,
    override val time: String,
    val text: String,
    val approvalId: String,
    val settled: Boolean = false,
) : ChatItem
