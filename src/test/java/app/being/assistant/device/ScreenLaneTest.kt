/*
 * Follows commands from the cloud to the phone's screen lane. FakeCloud queues each command with a
 * token, and CommandPoller fetches the queue through a WireSession for device phone-1. ScreenLane
 * checks the user, the tool and ScreenConsent before handing a command to InertExecutor, and the
 * cloud records one outcome per token. ScreenConsent is global and set inside each test, so @After
 * turns it off to keep tests apart. PermitPlanTest checks PermitPlan.state, which reports what
 * switching a permit on would do given the SDK level, current grants and ask history.
 */
package app.being.assistant.device

import android.Manifest
import app.being.core.Action
import app.being.core.FakeCloud
import app.being.core.Label
import app.being.core.Labels
import app.being.core.Transport
import app.being.core.WireError
import app.being.core.WireSession
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The device lane as the view model's polling joins it: FakeCloud's queue, WireSession, CommandPoller, ScreenLane. */
class ScreenLaneTest {
    private val cloud = FakeCloud("me")
    private val executor = InertExecutor()
    /**
     * The cloud, executor and poller are shared within one test, so queued commands, held tools
     * and outcomes build up across polls.
     */
    private val poller = CommandPoller(WireSession(cloud, "me", deviceId = "phone-1"), ScreenLane("me", executor))

    /**
     * Builds an action with one user-labelled app arg. The user defaults to the lane's owner,
     * "me".
     */
    private fun act(tool: String, user: String = "me") =
        Action(user = user, compartment = "personal", tool = tool, args = mapOf("app" to Labels.text("mail", Label.USER)))

    @After fun noConsent() = ScreenConsent.set(false)

    /**
     * Both device commands are held in queue order. The first outcome posted back carries tok-1
     * with status "held".
     */
    @Test fun ownersCommandIsConsumedOnceAndAnsweredWithItsOutcome() = runBlocking {
        ScreenConsent.set(true)
        cloud.queueCommand("c1", act("device.tap"), "tok-1")
        cloud.queueCommand("c2", act("device.read_screen"), "tok-2")
        assertEquals(PollResult.Done(listOf(LaneOutcome.Held("device.tap"), LaneOutcome.Held("device.read_screen"))), poller.pollOnce())
        assertEquals(listOf("device.tap", "device.read_screen"), executor.held)
        val (token, outcome) = cloud.outcomes.first()
        assertEquals("tok-1" to "held", token to outcome.jsonObject["status"]?.jsonPrimitive?.content)
        // Handed out once: the next poll finds nothing, and nothing more is held.
        assertEquals(PollResult.Done(emptyList()), poller.pollOnce())
        assertEquals(2, executor.held.size)
    }

    /**
     * Someone else's command and a non-device tool both come back NotOurs, and device.swipe comes
     * back Unsupported. With consent off, device.type comes back ScreenOff. None reaches the
     * executor, yet all four tokens still get an outcome.
     */
    @Test fun othersCommandsOtherToolsAndCommandsWithoutConsentAreNotPerformed() = runBlocking {
        ScreenConsent.set(true)
        cloud.queueCommand("c1", act("device.tap", user = "someone-else"), "t1")
        cloud.queueCommand("c2", act("email.send"), "t2")
        cloud.queueCommand("c4", act("device.swipe"), "t4")
        assertEquals(
            PollResult.Done(listOf(LaneOutcome.NotOurs, LaneOutcome.NotOurs, LaneOutcome.Unsupported("device.swipe"))),
            poller.pollOnce(),
        )
        ScreenConsent.set(false)
        cloud.queueCommand("c5", act("device.type"), "t5")
        assertEquals(PollResult.Done(listOf(LaneOutcome.ScreenOff)), poller.pollOnce())
        assertEquals(emptyList<String>(), executor.held)
        assertEquals(listOf("t1", "t2", "t4", "t5"), cloud.outcomes.map { it.first })
    }

    @Test fun wireFailuresComeBackAsRevokedSignedOutOrUnreachable() = runBlocking {
        // Each poll uses a Transport that throws on every call, so only the error decides the
        // result: 403 gives Revoked, 401 gives SignedOut, and an IOException or 503 gives
        // Unreachable.
        suspend fun pollFailing(e: Exception) = CommandPoller(
            WireSession(object : Transport {
                override suspend fun call(method: String, path: String, body: JsonElement?): JsonElement = throw e
            }, "me", deviceId = "phone-1"),
            ScreenLane("me", executor),
        ).pollOnce()
        assertEquals(PollResult.Revoked, pollFailing(WireError(403)))
        assertEquals(PollResult.SignedOut, pollFailing(WireError(401)))
        assertEquals(PollResult.Unreachable, pollFailing(IOException("down")))
        assertEquals(PollResult.Unreachable, pollFailing(WireError(503)))
    }
}

class PermitPlanTest {
    /**
     * none grants nothing. The two booleans after it are askedBefore and showRationale, as the
     * camera cases name them.
     */
    @Test fun permitStateTellsWhatSwitchingItOnWouldDo() {
        val none = { _: String -> false }
        assertEquals(PermitState.PER_USE, PermitPlan.state(Permit.PHOTOS, 35, none, false, false))
        // Below Android 13 notifications need no ask; the assistant role needs Android 10.
        assertEquals(PermitState.ON, PermitPlan.state(Permit.NOTIFICATIONS, 30, none, false, false))
        assertEquals(PermitState.NOT_HERE, PermitPlan.state(Permit.ASSISTANT, 28, none, false, false))
        assertEquals(PermitState.ON, PermitPlan.state(Permit.ASSISTANT, 35, none, false, false, roleHeld = true))
        // Only the coarse permission is granted, so location reads APPROXIMATE.
        assertEquals(PermitState.APPROXIMATE,
            PermitPlan.state(Permit.LOCATION, 35, { it == Manifest.permission.ACCESS_COARSE_LOCATION }, true, false))
        // Already asked with no rationale to show reads BLOCKED. The same ask with a rationale
        // still reads OFF.
        assertEquals(PermitState.BLOCKED, PermitPlan.state(Permit.CAMERA, 35, none, askedBefore = true, showRationale = false))
        assertEquals(PermitState.OFF, PermitPlan.state(Permit.CAMERA, 35, none, askedBefore = true, showRationale = true))
    }
}
