package app.being.core

import java.io.IOException

/**
 * Enrols this device with the backend and revokes it: the hardware key signs a nonce-bound
 * attestation challenge, then the owner's passkey approves the registration or revocation.
 */
class DeviceEnrolment(
    private val devices: DevicesApi,
    private val user: String,
    private val deviceId: String,
) {
    /** Enrol this device. A 409 from the backend comes back as [WireResult.AlreadyAdded]. */
    suspend fun enrol(key: HardwareKey, passkey: OwnerPasskey): WireResult<String> =
        trying {
            // One nonce binds both challenges and is sent with the registration, so the backend
            // can tie the attestation and the approval to one request.
            val nonce = devices.nonce()
            val challengeAttestation = OwnerChallenges.deviceAttestation(user, deviceId, nonce)
            val made = key.create(challengeAttestation) ?: return@trying WireResult.KeyNotReady
            val attestSig = key.sign(challengeAttestation) ?: return@trying WireResult.KeyNotReady
            // The register challenge includes the new public key, so the passkey approves this
            // exact key.
            val deviceRegisterChallenge = OwnerChallenges.deviceRegister(user, deviceId, made.publicKey, nonce)
            val passkeyAssertion = passkey.assert(deviceRegisterChallenge)
                ?: return@trying WireResult.NeedsPasskey
            val keyId = devices.register(
                deviceId = deviceId,
                publicKey = made.publicKey,
                attestation = DeviceAttestation(made.format, made.chain, null, attestSig),
                nonce = nonce,
                assertion = passkeyAssertion,
            )
            WireResult.Ok(keyId)
        }

    /**
     * Revoke this device via a passkey-approved device-revoke challenge.
     */
    suspend fun revoke(passkey: OwnerPasskey): WireResult<Unit> =
        trying {
            // Each revoke fetches a fresh nonce, so a passkey approval covers only this request.
            val nonce = devices.nonce()
            val deviceRevokeChallenge = OwnerChallenges.deviceRevoke(user, deviceId, nonce)
            val passkeyAssertion = passkey.assert(deviceRevokeChallenge)
                ?: return@trying WireResult.NeedsPasskey
            devices.revoke(deviceId, nonce, passkeyAssertion)
            WireResult.Ok(Unit)
        }

    /** Maps backend errors to results: HTTP status classes, I/O failures and malformed data. */
    private inline fun <T> trying(block: () -> WireResult<T>): WireResult<T> =
        try { block() } catch (e: WireError) {
            // These specific statuses are matched before the 5xx range. Any other status,
            // including other 4xx, becomes Refused with its error text.
            when (e.status) {
                401 -> WireResult.SignedOut
                409 -> WireResult.AlreadyAdded
                429 -> WireResult.Busy
                in 500 until 600 -> WireResult.Unreachable
                else -> WireResult.Refused(e.status, e.errorText)
            }
        }
        catch (e: IOException) { WireResult.Unreachable }
        catch (e: IllegalArgumentException) {
            // Status 0 marks a local data failure, because no HTTP response uses it.
            WireResult.Refused(0, e.message)
        }
}
