package app.being.assistant.device

/** Holds the process's device lane, handed on by the view model that made it. */
object DeviceHub {
    @Volatile
    private var current: ScreenLane? = null

    /** The lane commands go through; null until one is set. */
    val lane: ScreenLane? get() = current

    fun setLane(lane: ScreenLane) { current = lane }
}
