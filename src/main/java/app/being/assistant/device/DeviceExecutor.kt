package app.being.assistant.device

import app.being.core.Authorized

/** What carries out a lane's authorized `device.*` action on this phone. */
interface DeviceExecutor {
    /** Consumes [authorized] and carries it out; true only when it was performed. */
    fun perform(authorized: Authorized): Boolean
}
