package app.being.assistant

import app.being.core.DevicesApi
import app.being.core.HardwareKey
import app.being.core.WireResult

import kotlin.jvm.internal.Ref

/**
 * Push the owner's answer to the live agent right now and report whether it took. An Allow
 * that did not take is flagged in [refused].
 */
internal suspend fun BeingViewModel.setScreenConsentNow(
    wanted: Boolean,
    key: HardwareKey?,
    refused: Ref.BooleanRef,
): Boolean {
    val devices = DevicesApi(transport, user)
    val live = when {
        // Off is sent without any checks; only a WireResult.Ok counts as taken.
        !wanted -> devices.screenOff(identity.deviceId) is WireResult.Ok
        // Allow needs a bearer, an added phone and a hardware key.
        bearer == null || !phoneAdded || key == null -> false
        else -> devices.screenOn(identity.deviceId, key, deviceKey.keyId()) is WireResult.Ok
    }
    // A failed Off returns false but never sets refused.
    if (wanted && !live) refused.element = true
    return live
}
