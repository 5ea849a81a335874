package app.being.core

/** A task with its state and the evidence reported for it. */
data class Task(
    val id: String,
    val state: TaskState,
    /** Evidence of the work, if any was reported. */
    val evidence: Evidence?,
) {
    /** Completed and backed by evidence. */
    val isTrulyDone: Boolean get() = state == TaskState.COMPLETED && evidence != null
}
