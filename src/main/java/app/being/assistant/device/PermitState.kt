package app.being.assistant.device

/** Where a permit stands — not granted/denied, but what switching it on would do. */
enum class PermitState { ON, APPROXIMATE, OFF, BLOCKED, PER_USE, NOT_HERE }
