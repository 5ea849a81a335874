package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A requested action: who asks, in which compartment, which tool, with which args.
 *
 * The action's args carry LabeledValue wrappers.
 */
@Serializable
data class Action(
    val id: String? = null,
    @SerialName("requested_at") val requestedAt: String? = null,
    val user: String,
    val compartment: String,
    val tool: String,
    val args: Map<String, LabeledValue>,
    val purpose: String? = null,
    @SerialName("responsibility_id") val responsibilityId: String? = null,
    @SerialName("task_id") val taskId: String? = null,
)
