package app.being.assistant.device

import app.being.core.BeingSession
import app.being.core.WireResult
import app.being.core.wireResult
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Fetches this phone's device commands, runs each through [lane] and reports each outcome back. */
class CommandPoller(private val session: BeingSession, private val lane: ScreenLane) {

    suspend fun pollOnce(): PollResult {
        val r = wireResult {
            session.deviceCommands().map { command ->
                lane.handle(command).also { session.deviceOutcome(command.token, it.json()) }
            }
        }
        return when (r) {
            is WireResult.Ok -> PollResult.Done(r.value)
            WireResult.SignedOut -> PollResult.SignedOut
            // The Plane refuses a removed phone, or no longer finds it.
            is WireResult.Refused -> if (r.status in REVOKED) PollResult.Revoked else PollResult.Unreachable
            else -> PollResult.Unreachable
        }
    }

    private fun LaneOutcome.json(): JsonElement = buildJsonObject {
        when (val o = this@json) {
            is LaneOutcome.Performed -> { put("status", "performed"); put("tool", o.tool) }
            is LaneOutcome.Held -> { put("status", "held"); put("tool", o.tool) }
            is LaneOutcome.Read -> {
                put("status", "read"); put("app", o.app)
                putJsonArray("texts") { o.texts.forEach { add(it) } }
            }
            is LaneOutcome.Unsupported -> { put("status", "unsupported"); put("tool", o.tool) }
            LaneOutcome.NoScreen -> put("status", "no_screen")
            LaneOutcome.ScreenOff -> put("status", "screen_off")
            LaneOutcome.NotOurs -> put("status", "not_ours")
        }
    }

    private companion object {
        val REVOKED = setOf(403, 404, 410)
    }
}
