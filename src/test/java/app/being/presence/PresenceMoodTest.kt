package app.being.presence

import app.being.assistant.ui.MotionEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PresenceMoodTest {
    private fun settled(m: Mood) = PresenceSim().apply { mood = m; advanceTo(6.0) }.cur

    @Test fun theLightGlidesToEachMoodAndSnapsStillUnderReducedMotion() {
        assertTrue(settled(Mood.WORKING).energy > 0.99f)
        settled(Mood.ALERT).let { assertTrue(it.alert > 0.99f && it.ask > 0.99f) }
        assertTrue(settled(Mood.STOPPED).dim > 0.99f)
        settled(Mood.CALM).let { assertEquals(0f, it.energy + it.alert + it.dim, 0f) }
        // DONE fires its flare again even when it is already the mood.
        val done = PresenceSim().apply { mood = Mood.DONE; advanceTo(10.0); mood = Mood.DONE; step(1 / 60f) }
        assertTrue(done.cur.flare > 0.01f)
        // Reduced motion: the end state at once, no time passes, no flare.
        val still = PresenceSim().apply { mood = Mood.LISTENING; snapToTargets() }
        assertEquals(0.0, still.simT, 0.0)
        assertEquals(0.8f, still.cur.leanY, 1e-5f)
        assertEquals(0f, still.cur.flare, 0f)
    }

    @Test fun theFieldFollowsTheMoodAndOnlyStepsWhenAdvanced() {
        val e = MotionEngine(20).apply { configure(360.0, 640.0, 180.0, 200.0, 39.0) }
        val px = e.px.copyOf()
        e.set(Mood.DONE)
        assertEquals(0.0, e.doneAt, 0.0)
        e.advance(5.0) // the first call only anchors the clock
        assertTrue(px.contentEquals(e.px))
        e.set(Mood.WORKING); e.advance(65.0) // a long pause replays at most 0.25 s
        assertEquals(65.0, e.t, 1.0 / 60)
        assertTrue(e.energy > 0.0 && e.energy < 0.4)
        e.set(Mood.DONE)
        assertEquals(e.t, e.doneAt, 0.0)
    }
}
