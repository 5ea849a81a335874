package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Record kinds, a tag on the record. */
@Serializable
public enum class RecordKind {
    /** A tool decision. */
    @SerialName("decision") DECISION,
    /** An approval granted or denied. */
    @SerialName("approval") APPROVAL,
    /** A policy change. */
    @SerialName("policy_change") POLICY_CHANGE,
    /** An owner action, not tool use. */
    @SerialName("owner_action") OWNER_ACTION,
    /** The result confirmed after execution. */
    @SerialName("outcome") OUTCOME,
}
