package app.being.assistant.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.being.assistant.BeingViewModel
import app.being.assistant.R

/* --------------------------------------------------------------- Allowed --- */

@Composable
fun AllowedSheet(vm: BeingViewModel) {
    val p = LocalPalette.current
    // Dismissing the sheet clears the view model's current sheet by setting it to null.
    BeingSheet({ vm.setSheet(null) }) {
        SheetTitle(stringResource(R.string.allowed_title))
        SectionLabel(stringResource(R.string.rules_section))
        RuleRow(
            stringResource(R.string.rule_read_email),
            stringResource(R.string.rule_read_email_v),
        )
        RuleRow(
            stringResource(R.string.rule_reply_known),
            stringResource(R.string.rule_reply_known_v),
        )
        RuleRow(
            stringResource(R.string.rule_new_people),
            stringResource(R.string.rule_new_people_v),
        )
        // Only the payment rule passes the ember tint; every other row keeps RuleRow's default
        // colour.
        RuleRow(
            stringResource(R.string.rule_pay),
            stringResource(R.string.rule_pay_v),
            tint = p.ember,
        )
        RuleRow(
            stringResource(R.string.rule_permanent),
            stringResource(R.string.rule_permanent_v),
        )
        RuleRow(
            stringResource(R.string.rule_change_rules),
            stringResource(R.string.rule_change_rules_v),
        )

        // Only the preferences the user actually filled in are shown.
        val told = listOfNotNull(
            vm.prefs.slips, vm.prefs.whoMatters, vm.prefs.neverWithoutAsking
        )
        // The heading is drawn only when at least one preference is set, so an empty section never
        // shows a bare label.
        if (told.isNotEmpty()) {
            SectionLabel(stringResource(R.string.you_told_me))
            told.forEach {
                // Each preference is wrapped in curly quotation marks and shown in the order
                // slips, whoMatters, neverWithoutAsking.
                Text(
                    "\u201c$it\u201d",
                    color = p.ink,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
        }
    }
}
