package app.being.core

/**
 * A verdict: Yes carries a device proof, No carries nothing.
 */
sealed interface Answer {
    /**
     * Plain class, so two Yes answers are equal only if identical.
     */
    class Yes(val proof: DeviceProof) : Answer

    data object No : Answer
}
