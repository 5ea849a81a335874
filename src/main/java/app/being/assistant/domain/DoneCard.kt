package app.being.assistant.domain

import app.being.core.Task

/** A finished task, with proof it really happened. */
data class DoneCard(
    override val id: String,
    override val time: String,
    val title: String,
    val proof: Proof,
    val task: Task,
) : ChatItem {
    /**
     * Construction throws unless the task is truly done, so no DoneCard exists without that
     * evidence.
     */
    init { require(task.isTrulyDone) { "Done needs evidence from a trusted source" } }
}
