package app.being.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * First owner registration on a new install: the passkey is created on the device and
 * its attestation is sent together with the setup code.
 */
class OwnerRegistration(
    private val transport: Transport,
    private val maker: PasskeyMaker,
) {
    /** Returns [WireResult.NeedsPasskey] when [setupCode] is blank or no credential was created. */
    suspend fun register(user: String, setupCode: String): WireResult<Unit> {
        // Without a code there is nothing to register with, so the platform prompt is skipped.
        if (setupCode.isBlank()) return WireResult.NeedsPasskey

        return wireResult {
            // The challenge covers the setup code, which ties the new credential to it. Null means
            // no credential was created.
            val attestation = maker.create(user, OwnerChallenges.registration(user, setupCode))
                ?: return WireResult.NeedsPasskey

            val body = buildJsonObject {
                put("user", user)
                // The code is sent as well, so the server can rebuild SHA-256(user · setup code)
                // and match the attestation against it.
                put("setup_code", setupCode)
                put("passkey_attestation", buildJsonObject {
                    put("credential_id", attestation.credentialId)
                    put("attestation_object", attestation.attestationObject)
                    put("client_data_json", attestation.clientDataJson)
                })
            }
            // 409 means this owner is already registered.
            transport.call("POST", Routes.OWNER_REGISTER, body)
            Unit
        }
    }
}
