package app.being.assistant.device

import app.being.core.Authorized

/** Executes nothing. Records the tool of each consumed action as held and reports it as not performed. */
class InertExecutor : DeviceExecutor {
    private val heldTools = mutableListOf<String>()
    val held: List<String> get() = synchronized(heldTools) { heldTools.toList() }
    override fun perform(authorized: Authorized): Boolean {
        // An authorization that cannot be consumed is neither recorded nor reported as held.
        if (!authorized.consume()) return false
        synchronized(heldTools) { heldTools.add(authorized.action.tool) }
        return false
    }
}
