package app.being.presence

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * The presence as an offline simulation. All motion is stepped at a FIXED
 * 60 Hz against virtual time, so every frame is purely a function of t.
 */
class PresenceSim {
    /** Settable targets (the state machine's vocabulary). */
    class Targets {
        var energy = 0f; var alert = 0f; var ask = 0f; var dim = 0f
        var listen = 0f; var flare = 0f; var leanA = (PI / 2).toFloat(); var leanM = 0f
        // leanA is the direction the form reaches toward (0 = right, PI/2 = down, as screen y points
        // down); leanM is how far
    }

    /** The smoothed values the renderer reads. */
    class Values {
        var energy = 0f; var alert = 0f; var ask = 0f; var dim = 0f
        var listen = 0f; var flare = 0f; var leanX = 0f; var leanY = 0f
    }

    val target = Targets()
    val cur = Values()

    var simT = 0.0
        private set

    var mood: Mood = Mood.CALM
        set(m) {
            if (m == field && m != Mood.DONE) return   // DONE always re-fires its flare
            field = m
            // Flare and leanA are left alone here. Flare decays on its own in step, and leanA only
            // matters while leanM is nonzero.
            target.energy = 0f; target.alert = 0f; target.ask = 0f; target.dim = 0f
            target.listen = 0f; target.leanM = 0f
            when (m) {
                Mood.CALM -> Unit
                Mood.WORKING -> target.energy = 1f
                Mood.ALERT -> { target.alert = 1f; target.ask = 1f; target.energy = 0.25f }
                Mood.DONE -> target.flare = 1f
                Mood.SPEAKING -> { target.listen = 0.5f; target.leanA = (PI / 2).toFloat(); target.leanM = 0.55f }
                Mood.LISTENING -> { target.listen = 1f; target.leanA = (PI / 2).toFloat(); target.leanM = 0.8f }
                Mood.STOPPED -> target.dim = 1f
            }
        }

    /** Advance one fixed step. */
    fun step(dt: Float) {
        val T = target; val c = cur
        // SPEAKING: a continuous phoneme-like envelope keeps the form alive
        if (mood == Mood.SPEAKING) T.listen = speakEnvelope(simT)
        c.energy = follow(c.energy, T.energy, dt, 2.2f)
        c.alert = follow(c.alert, T.alert, dt, 1.6f)
        c.ask = follow(c.ask, T.ask, dt, 1.8f)
        c.dim = follow(c.dim, T.dim, dt, 1.4f)
        c.listen = follow(c.listen, T.listen, dt, 5.0f)  // snappy ear
        c.flare = follow(c.flare, T.flare, dt, 2.6f)
        val tx = cos(T.leanA) * T.leanM
        val ty = sin(T.leanA) * T.leanM        // +y is down
        c.leanX = follow(c.leanX, tx, dt, 3.2f)
        c.leanY = follow(c.leanY, ty, dt, 3.2f)
        // With a rate of 1.2 per second, the flare target halves in about 0.58 s.
        T.flare *= exp(-dt * 1.2f)         // the bloom fades after the flare
        simT += dt
    }

    /** Advance the sim to virtual time `seconds`, stepping in fixed increments. */
    fun advanceTo(seconds: Double) {
        // A backlog beyond CATCH_UP is dropped rather than replayed, which caps one call at 1800
        // steps at 60 Hz. Any remainder shorter than one STEP carries over to the next call.
        if (seconds - simT > CATCH_UP) simT = seconds - CATCH_UP
        var n = 0
        while (simT + STEP <= seconds && n++ < MAX_STEPS) step(STEP.toFloat())
    }

    /** Instant cut to end states. */
    fun snapToTargets() {
        val T = target; val c = cur
        c.energy = T.energy; c.alert = T.alert; c.ask = T.ask; c.dim = T.dim
        // Step overwrites target.listen with the envelope while SPEAKING, so snap uses SPEAKING's
        // base of 0.5.
        c.listen = if (mood == Mood.SPEAKING) 0.5f else T.listen
        c.flare = 0f; T.flare = 0f
        c.leanX = cos(T.leanA) * T.leanM
        c.leanY = sin(T.leanA) * T.leanM
    }

    companion object {
        const val STEP = 1.0 / 60.0
        const val CATCH_UP = 30.0      // never replay more than this much backlog
        /**
         * CATCH_UP * 60 = 1800 steps, so this cap sits just above the clamped backlog.
         */
        private const val MAX_STEPS = 1802  // absolute per-call work cap
        /**
         * The exponential approach gives a smooth glide toward the target. At rate 5 and dt 1/60,
         * each step closes about 8% of the gap.
         */
        fun follow(c: Float, t: Float, dt: Float, rate: Float) =
            c + (t - c) * (1f - exp(-dt * rate))

        // two harmonics = irregular, speech-like — never a sine wave.
        fun speakEnvelope(t: Double): Float {
            // |w| never exceeds 0.6, so the envelope stays between 0.25 and 0.85.
            val w = sin(t * 7.3) * 0.6 * (0.55 + 0.45 * sin(t * 1.3))
            return (0.25 + abs(w)).toFloat()
        }
    }
}
