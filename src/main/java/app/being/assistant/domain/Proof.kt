package app.being.assistant.domain

/**
 * The reasons behind an action: the steps taken, the evidence, the thread and the record.
 */
data class Proof(val steps: List<String>, val evidence: String, val thread: List<ThreadLine>, val record: String)
