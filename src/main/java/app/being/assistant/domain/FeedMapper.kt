package app.being.assistant.domain

import app.being.core.Evidence
import app.being.core.FeedItem
import app.being.core.Method
import app.being.core.Task
import app.being.core.TaskState

/** Turns feed items from core into chat cards, skipping ones already shown. Pure. */
object FeedMapper {

    /**
     * Keeps feed order. Skipped and unknown items leave no gap, and an empty feed gives an empty
     * list.
     */
    fun toChat(
        items: List<FeedItem>,
        shownIds: Set<String>,
        timeOf: (String) -> String,
    ): List<ChatItem> = items.mapNotNull { f ->
        val id = "f:" + f.id
        // The "f:" prefix is added before the check, so shownIds must hold prefixed ids. Raw feed
        // ids never match.
        if (id in shownIds) return@mapNotNull null
        val at = timeOf(f.at)
        // For "done", the Task built must pass isTrulyDone. Otherwise the DoneCard constructor
        // throws and the whole mapping fails.
        when (f.kind) {
            // The being said something.
            "message" -> BeingSays(id, at, f.text)

            // Money needing approval gets a money card; without an approval it's just a line.
            "money" -> f.approvalId?.let { MoneyCard(id, at, f.text, it) }
                ?: BeingSays(id, at, f.text)

            // The being won't do something. Shown as a plain line, since there's nothing to answer.
            "refused" -> BeingSays(id, at, f.text)

            // A question for the owner, answered in the chat box.
            "ask" -> f.approvalId?.let { AskCard(id, at, f.text, it, Method.CHAT) }
                ?: BeingSays(id, at, f.text)

            "done" -> DoneCard(
                id, at, f.text,
                Proof(
                    emptyList(),
                    f.text,
                    emptyList(),
                    // Without a proof list, the item's id stands in as the receipt.
                    f.proof?.joinToString(", ") ?: f.id,
                ),
                Task(id, TaskState.COMPLETED, Evidence.RECORDED_OUTCOME),
            )
            // A kind we don't know: show nothing.
            else -> null
        }
    }
}
