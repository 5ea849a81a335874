package app.being.assistant.device

/** Where asking for a [DeviceRole] stands on this phone. */
enum class RoleStep { ALREADY_HELD, REQUEST, NOT_READY, NOT_ON_THIS_PHONE }
