/*
 * Closed set of lane results: the tool-carrying cases name the action, Read carries an app with
 * its texts, and three objects carry nothing.
 */
package app.being.assistant.device

/** What the lane did, or could not. */
sealed interface LaneOutcome {
    data class Performed(val tool: String) : LaneOutcome
    data class Held(val tool: String) : LaneOutcome
    data class Read(val app: String, val texts: List<String>) : LaneOutcome
    data class Unsupported(val tool: String) : LaneOutcome
    data object NoScreen : LaneOutcome
    data object ScreenOff : LaneOutcome
    data object NotOurs : LaneOutcome
}
