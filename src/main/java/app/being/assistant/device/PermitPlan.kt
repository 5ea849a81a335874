/*
 * Works out a permit's PermitState from the SDK level, grant checks and whether the user was asked
 * before, then picks which permissions to request next from that state; Permits supplies the live
 * values.
 */
package app.being.assistant.device

import android.Manifest

object PermitPlan {
    fun state(
        permit: Permit, sdk: Int, granted: (String) -> Boolean,
        askedBefore: Boolean, showRationale: Boolean, roleHeld: Boolean = false,
    ): PermitState {
        if (permit == Permit.PHOTOS) return PermitState.PER_USE
        // This must come before the NOT_HERE check: below TIRAMISU no notification permission
        // exists, so the permit counts as ON.
        if (permit == Permit.NOTIFICATIONS && sdk < permit.minSdk) return PermitState.ON
        if (sdk < permit.minSdk) return PermitState.NOT_HERE

        if (permit == Permit.ASSISTANT) {
            return if (roleHeld) PermitState.ON else PermitState.OFF
        }

        val needed = permit.permissions(sdk)
        if (needed.all(granted)) {
            // When the coarse permission is held but fine is not, the result is APPROXIMATE, and
            // nextRequest then asks for the precise pair.
            if (permit == Permit.LOCATION && !granted(Manifest.permission.ACCESS_FINE_LOCATION))
                return PermitState.APPROXIMATE
            return PermitState.ON
        }
        // If the user was asked before and no rationale is shown, the result is BLOCKED; otherwise
        // it is OFF. For example, asked=true with rationale=false gives BLOCKED.
        if (askedBefore && !showRationale) return PermitState.BLOCKED
        return PermitState.OFF
    }

    fun nextRequest(permit: Permit, sdk: Int, state: PermitState): List<String> = when (state) {
        PermitState.OFF -> permit.permissions(sdk)
        PermitState.APPROXIMATE -> permit.permissions(sdk, precise = true)
        else -> emptyList()
    }
}
