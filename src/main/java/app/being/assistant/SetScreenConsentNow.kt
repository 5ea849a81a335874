package app.being.assistant

import app.being.core.DevicesApi
import app.being.core.HardwareKey
import app.being.core.WireResult

/**
 * Push the owner's answer to the live agent right now and report whether it took.
 */
internal suspend fun BeingViewModel.setScreenConsentNow(
    wanted: Boolean,
    key: HardwareKey?,
): Boolean {
    val devices = DevicesApi(transport, user)
    return when {
        // Off is sent without any checks; only a WireResult.Ok counts as taken.
        !wanted -> devices.screenOff(identity.deviceId) is WireResult.Ok
        // Allow needs a bearer, an added phone and a hardware key.
        bearer == null || !phoneAdded || key == null -> false
        else -> devices.screenOn(identity.deviceId, key, deviceKey.keyId()) is WireResult.Ok
    }
}
