package app.being.assistant.ui

import android.app.Activity
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.being.assistant.device.Permit
import app.being.assistant.device.PermitState
import app.being.assistant.device.Permits

/** Holds one pending permission ask so the UI can open its sheet. */
@Stable class PermitAsker {
    /**
     * A permit plus optional continuation; null means no sheet is open.
     */
    internal var pending by mutableStateOf<Pair<Permit, (() -> Unit)?>?>(null)
    internal var tick by mutableIntStateOf(0)

    /** Granted → run [then] straight through; otherwise open the ask. */
    fun need(p: Permit, permits: Permits, activity: Activity?, then: (() -> Unit)? = null) {
        // Only OFF and BLOCKED open the sheet; every other state runs then at once.
        when (permits.state(p, activity)) {
            PermitState.OFF, PermitState.BLOCKED -> pending = p to then
            else -> then?.invoke()
        }
    }
    /**
     * Opens the sheet with no continuation, whatever the current state.
     */
    fun open(p: Permit) { pending = p to null }
}
