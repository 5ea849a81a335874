package app.being.core

import java.net.URLEncoder

/**
 * The fixed route paths.
 */
object Routes {
    // /v1 endpoints (session / records / chain verify / approvals / devices).
    const val SESSION = "/v1/session"
    const val SESSION_CHALLENGE = "/v1/session/challenge"
    const val RECORDS = "/v1/records"
    const val CHAIN_VERIFY = "/v1/chain/verify"
    const val OWNER_CHALLENGE = "/v1/policy/challenge"
    const val STOP = "/v1/stop"
    const val APPROVALS = "/v1/approvals"
    const val DEVICES = "/v1/devices"
    const val DEVICES_NONCE = "/v1/devices/nonce"
    const val OWNER_REGISTER = "/v1/owner/register"

    // Resolve one approval by id.
    fun resolve(approvalId: String): String =
        "/v1/approvals/${URLEncoder.encode(approvalId, "UTF-8")}/resolve"

    // One device and its screen path; the id is URL-encoded.
    fun device(deviceId: String): String =
        "$DEVICES/${URLEncoder.encode(deviceId, "UTF-8")}"
    /**
     * Builds on device(), so the id is encoded only once; encoding it again would turn each "%"
     * escape into "%25". URLEncoder uses form encoding, so a space in the id becomes "+", not
     * "%20".
     */
    fun deviceScreen(deviceId: String): String = "${device(deviceId)}/screen"

    // Plane-relative paths.
    const val PROPOSE = "/plane/propose"
    const val REPLY = "/plane/reply"
    const val FEED = "/plane/feed"
    const val DEVICE_COMMANDS = "/plane/device/commands"
    const val DEVICE_OUTCOME = "/plane/device/outcome"
    const val FAKE_DEVICE_PROPOSE = "/plane/x-fake-device"

    // Sign-in routes.
    const val SIGNIN_NONCE = "/plane/signin/nonce"
    const val SIGNIN_GOOGLE = "/plane/signin/google"
}
