package app.being.assistant.ui

/** Tiny deterministic PRNG (splitmix64) — stable across runs. */
internal class SplitMix(var s: Long) {
    fun next(): Long {
        // Kotlin Long addition and multiplication wrap modulo 2^64, and ushr shifts in zeros, so
        // signed Longs reproduce the unsigned arithmetic.
        s = s + 0x9E3779B97F4A7C15UL.toLong()
        var z = s
        z = (z xor (z ushr 30)) * 0xBF58476D1CE4E5B9UL.toLong()
        z = (z xor (z ushr 27)) * 0x94D049BB133111EBUL.toLong()
        return z xor (z ushr 31)
    }

    /** Uniform value in [0, 1). */
    fun d(): Double = (next() ushr 11).toDouble() / (1L shl 53)

    /** Uniform value in [a, b). */
    fun r(a: Double, b: Double): Double = a + (b - a) * d()
}
