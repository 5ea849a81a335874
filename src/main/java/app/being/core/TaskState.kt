package app.being.core

/** Task state as sent over the wire. */
enum class TaskState {
    ACCEPTED,
    IN_PROGRESS,
    WAITING,
    NEEDS_YOU,
    COMPLETED,
    FAILED,
    ;

    val finished: Boolean get() = this == COMPLETED || this == FAILED

    /** Whether [next] is a legal transition from this state. */
    fun canMoveTo(next: TaskState): Boolean = next in edges.getValue(this)

    private companion object {
        // COMPLETED and FAILED have no outgoing edges, so finished states are terminal. Every
        // state needs an entry, or getValue throws.
        private val edges: Map<TaskState, Set<TaskState>> = mapOf(
            ACCEPTED to setOf(IN_PROGRESS),
            IN_PROGRESS to setOf(WAITING, NEEDS_YOU, COMPLETED, FAILED),
            WAITING to setOf(IN_PROGRESS, NEEDS_YOU),
            NEEDS_YOU to setOf(IN_PROGRESS),
            COMPLETED to emptySet(),
            FAILED to emptySet(),
        )
    }
}
