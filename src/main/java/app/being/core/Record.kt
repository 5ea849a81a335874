package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One entry of the record log. [kind] and [detail] are optional.
 */
@Serializable
public data class Record(
    val id: String,
    val user: String,
    val ts: String,
    @SerialName("action_hash") val actionHash: String,
    val tool: String? = null,
    val decision: Verdict,
    val reason: String,
    @SerialName("input_labels") val inputLabels: List<String>? = null,
    val outcome: JsonElement? = null,
    val plain: String,                        // plain-language line
    val kind: RecordKind? = null,             // record tag
    val detail: JsonElement? = null           // kind-specific detail
)
