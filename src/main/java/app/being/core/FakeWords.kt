package app.being.core

/**
 * Fixed English words for each outcome, standing in for real string resources.
 */
class FakeWords(
    val saidYes: String = "You said yes.",
    val saidNo: String = "You said no.",
    val allowed: String = "Done on my own, within your rules.",
    val refused: String = "Refused.",
    val asked: String = "Asked you first.",
)
