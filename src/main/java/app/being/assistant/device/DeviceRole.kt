package app.being.assistant.device

/** A system role this app can ask to hold, with the service interface that carries it. */
enum class DeviceRole(val role: String, val service: String) {
    CALL_SCREENING("android.app.role.CALL_SCREENING", "android.telecom.CallScreeningService"),
}
