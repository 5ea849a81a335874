/*
 * Names the reasons a decision can cite; @Serializable lets each one travel as JSON under its
 * constant name.
 */
package app.being.core

import kotlinx.serialization.Serializable

@Serializable
enum class Reason {
    UNKNOWN_TOOL, POLICY_UNDECIDABLE, SELF_MODIFICATION, STOPPED,
    NO_GRANT, BUDGET, CONFIDENTIALITY,
    LEVEL_NEVER, UNTRUSTED_STEERING, LEVEL_ASK, OUTSIDE_RULES, WITHIN_RULES, AUTO,
    APPROVAL_MISMATCH, APPROVAL_EXPIRED, APPROVAL_REPLAY, TOKEN_EXPIRED, TOKEN_REPLAY,
    OWNER_REJECTED,
}
