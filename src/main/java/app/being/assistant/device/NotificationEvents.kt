/*
 * Turns the raw fields of a posted notification into a labeled InboundEvent, or returns null when
 * it should not become one.
 */
package app.being.assistant.device

import app.being.core.Label
import app.being.core.LabeledValue
import app.being.core.Labels

object NotificationEvents {
    fun from(
        pkg: String, ownPackage: String, title: String?, text: String?,
        ongoing: Boolean, groupSummary: Boolean, postedAt: Long,
    ): InboundEvent? {
        if (pkg == ownPackage) return null
        // Notifications from this app itself, ongoing ones and group summaries are all dropped.
        if (ongoing || groupSummary) return null
        // Trimming turns a whitespace-only field into null, so a title of "  " counts as absent.
        val t = title?.trim()?.takeIf { it.isNotEmpty() }
        val x = text?.trim()?.takeIf { it.isNotEmpty() }
        // At least one non-blank field is required; the package is labeled CONNECTOR, while title
        // and text are labeled THIRD_PARTY.
        if (t == null && x == null) return null
        return InboundEvent(
            kind = "notification",
            app = Labels.text(pkg, Label.CONNECTOR),
            title = t?.let { Labels.text(it, Label.THIRD_PARTY) },
            text = x?.let { Labels.text(it, Label.THIRD_PARTY) },
            at = postedAt,
        )
    }
}
