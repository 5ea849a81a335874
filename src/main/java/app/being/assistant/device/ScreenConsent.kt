package app.being.assistant.device

/** Whether the owner lets the being see and use this phone's screen, as the lane reads it in this process. */
object ScreenConsent {
    @Volatile
    var granted: Boolean = false
        private set

    fun set(on: Boolean) { granted = on }
}
