package app.being.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** A value with the labels of where it came from. */
@Serializable
data class LabeledValue(
    val value: JsonElement,
    val labels: List<Label>,
) {
    /** Trusted only when it has a provenance and every label on it is trusted. */
    val trusted: Boolean get() = labels.isNotEmpty() && labels.all { it.trusted }
}

object Labels {
    /** A text value from one source. */
    fun text(value: String, label: Label): LabeledValue = LabeledValue(JsonPrimitive(value), listOf(label))
}
