package app.being.assistant.device

import app.being.core.Authorized
import app.being.core.DeviceCommand

/**
 * Runs the cloud's `device.*` commands on this phone: only the owner's, only while the owner lets
 * the being see the screen, and only through [executor]. Each command gives one [LaneOutcome].
 */
class ScreenLane(private val user: String, private val executor: DeviceExecutor) {

    fun handle(command: DeviceCommand): LaneOutcome {
        // Another user's command, a blank token or a tool outside device.* is never run.
        val authorized = Authorized.ofCommand(command.action, command.token, user)
            ?: return LaneOutcome.NotOurs
        if (!ScreenConsent.granted) return LaneOutcome.ScreenOff
        val tool = authorized.action.tool
        return when (tool) {
            in TOOLS -> if (executor.perform(authorized)) LaneOutcome.Performed(tool) else LaneOutcome.Held(tool)
            else -> LaneOutcome.Unsupported(tool)
        }
    }

    private companion object {
        val TOOLS = setOf("device.read_screen", "device.tap", "device.type")
    }
}
