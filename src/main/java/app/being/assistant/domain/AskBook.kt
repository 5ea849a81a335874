package app.being.assistant.domain

import app.being.core.Answer
import app.being.core.Decision
import app.being.core.DeviceProof
import app.being.core.Method

/**
 * Each question, answered ONCE.
 *
 * Everything that can come back from this is a variant of [Outcome], and the
 * caller `when(...)`s it, so a new one cannot go missed.
 *
 * The set of answered questions is KEPT RATHER THAN ASKED, so the same
 * question cannot be answered twice.
 */
class AskBook(private val reply: suspend (String, Answer) -> Decision) {

    sealed interface Outcome {
        data class Sent(val decision: Decision) : Outcome

        /** The question was not asked through the chat, so it is not answered here. */
        object NeedsConfirmItsYou : Outcome

        /** A Yes needs a device proof before it is sent. */
        object NeedsProof : Outcome

        /** Has been answered. Being asked twice is not a thing. */
        object AlreadyAnswered : Outcome
    }

    /**
     * Keyed by approval id, holding the answer that was sent. The map itself is the lock for every
     * read and write.
     */
    private val answered = HashMap<String, Boolean>()

    /** Was this answered, and Yes or No. Null while it is still open. */
    fun answerOf(approvalId: String): Boolean? = synchronized(answered) { answered[approvalId] }

    /**
     * Answer it on the owner's phone. A Yes first asks for a proof; a No is
     * sent straight away.
     */
    suspend fun answer(approvalId: String, method: Method, approved: Boolean): Outcome {
        if (method != Method.CHAT) return Outcome.NeedsConfirmItsYou
        // This is only an early exit. send checks again under the lock, because a Yes can sit
        // waiting for its proof.
        if (synchronized(answered) { approvalId in answered }) return Outcome.AlreadyAnswered
        // Nothing is recorded yet, so the question stays open until confirmed is called.
        if (approved) return Outcome.NeedsProof
        return send(approvalId, false, Answer.No)
    }

    /** The proof was given. Now the Yes is sent, with the proof. */
    suspend fun confirmed(approvalId: String, proof: DeviceProof): Outcome =
        send(approvalId, true, Answer.Yes(proof))

    private suspend fun send(approvalId: String, approved: Boolean, answer: Answer): Outcome {
        // Checking and recording in one lock means two concurrent answers cannot both reach reply.
        // The reply itself runs outside the lock.
        synchronized(answered) {
            if (approvalId in answered) return Outcome.AlreadyAnswered
            answered[approvalId] = approved
        }
        return try {
            Outcome.Sent(reply(approvalId, answer))
        } catch (e: Exception) {
            // The reply failed, so the question stays open.
            synchronized(answered) { answered.remove(approvalId) }
            throw e
        }
    }
}
