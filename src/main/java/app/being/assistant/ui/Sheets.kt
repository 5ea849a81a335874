/*
 * Bottom sheets and one dialog for the assistant's feature screens, all built on BeingSheet, a
 * fully expanded modal sheet whose content sits in a scrolling column coloured from LocalPalette.
 * Most sheets read their state from BeingViewModel and close by setting vm.sheet to null; a few
 * open another sheet by assigning a different Sheet value, which replaces the current one. Prompt
 * strings are read with stringResource during composition and captured by click lambdas, because
 * stringResource can only run in composable scope. Those strings go to ConfirmItsYou or into a
 * PhoneHardwareKey when an action needs confirming. Per-sheet UI state (the rename flag, the
 * passkey text, the channel awaiting an address) lives in remembered state and is lost when the
 * sheet leaves composition.
 */
package app.being.assistant.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.res.stringResource
import app.being.assistant.BeingViewModel
import app.being.assistant.BuildConfig
import app.being.assistant.R
import app.being.core.Method
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.being.assistant.auth.ConfirmItsYou
import app.being.assistant.auth.PhoneHardwareKey
import app.being.assistant.domain.Sheet
import app.being.assistant.domain.ThemeChoice
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.input.pointer.pointerInput
import app.being.core.Label
import app.being.core.Verdict
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import app.being.assistant.domain.DoneCard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import app.being.assistant.domain.ChannelKind
import app.being.assistant.domain.ChannelStatus
import app.being.assistant.data.rcString
import app.being.assistant.domain.PrimaryRefusal

// Feature surfaces rise from the bottom, like a curtain. They share the palette.

/** Base bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BeingSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Read once per composition; every colour in this wrapper and its content comes from this
    // palette, so switching the palette recolours the open sheet.
    val palette = LocalPalette.current
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-height stop; the scrim dims what is behind it with 45% black.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = palette.sheet,
        contentColor = palette.ink,
        scrimColor = Color.Black.copy(alpha = 0.45f),
    ) {
        // The vertical scroll lets sheets taller than the screen scroll inside the sheet; the 32dp
        // bottom padding keeps the last item clear of the sheet's bottom edge.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
        ) { content() }
    }
}

/**
 * Heading drawn at the top of each sheet that uses it, in headlineSmall with 8dp of space below.
 */
@Composable
fun SheetTitle(text: String) {
    val palette = LocalPalette.current
    Text(
        text, color = palette.ink,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/**
 * The 20dp top padding is what separates groups inside a sheet; ink3 makes the label lighter than
 * row text.
 */
@Composable
fun SectionLabel(text: String) {
    val palette = LocalPalette.current
    Text(
        text, color = palette.ink3,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

/** A label/value row, tappable when [onClick] is provided. */
@Composable
fun RuleRow(title: String, value: String, onClick: (() -> Unit)? = null, valueColor: Color? = null) {
    // Rows are laid out title first, then a 12dp gap, then the value aligned to the end.
    val palette = LocalPalette.current
    // The clickable modifier is added only when onClick is non-null, so display-only rows get no
    // ripple and no click handling. Because clickable comes before padding, the 10dp vertical
    // padding is part of the tap area.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the capped value leaves over.
        Text(title, color = palette.ink,
            style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        // The value is capped at 180dp, so a long value wraps inside that width instead of
        // squeezing the title out. Without valueColor it uses ink2.
        Text(value, color = valueColor ?: palette.ink2, textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.widthIn(max = 180.dp))
    }
}

// Lists the pending approvals in a sheet, each with its shown details and answer buttons.
@Composable
fun NeedsYouSheet(vm: BeingViewModel) {
    // Each pending approval is drawn as a glass card, one card per entry in vm.pending.
    val p = LocalPalette.current
    BeingSheet({ vm.sheet = null }) {
        SheetTitle(stringResource(R.string.needs_you_title))

        // With no pending approvals only this message shows; the loop below then draws nothing.
        if (vm.pending.isEmpty()) {
            Text(stringResource(R.string.needs_you_empty),
                style = MaterialTheme.typography.bodyLarge, color = p.ink2)
        }

        // Method.PASSKEY decides both the card tint and which buttons are shown.
        vm.pending.forEach { a ->
            val isPasskey = a.method == Method.PASSKEY
            // Passkey cards get the emberTint glass fill; other cards pass null for the tint.
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)
                .glass(p, RoundedCornerShape(20.dp), if (isPasskey) p.emberTint else null)
                .padding(16.dp)) {
                Text(a.shown.who, style = MaterialTheme.typography.titleMedium, color = p.ink)
                // The amount line is drawn only when shown.amount is non-null, in ember at
                // headline size.
                a.shown.amount?.let { Text(it, style = MaterialTheme.typography.headlineSmall, color = p.ember) }
                Text(a.shown.why, style = MaterialTheme.typography.bodyMedium, color = p.ink2,
                    modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(12.dp))
                if (isPasskey) {
                    // Passkey approvals open the money view instead of being answered here.
                    PillButton(stringResource(R.string.look_at_it), { vm.openMoney(a.id) },
                        Modifier.fillMaxWidth(), true, p.ember)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Yes and No both call answerAsk with the same id and method and differ
                        // only in the final boolean; each button takes half the row through
                        // weight(1f).
                        PillButton(stringResource(R.string.yes), { vm.answerAsk(a.id, a.method, true) },
                            Modifier.weight(1f), true)
                        PillButton(stringResource(R.string.no), { vm.answerAsk(a.id, a.method, false) },
                            Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/* --------------------------------------------------------------- Allowed --- */

@Composable
fun AllowedSheet(vm: BeingViewModel) {
    // Every rule row is display-only with no onClick, so none can be tapped. Only the payment
    // rule's value is coloured ember; the others use the default ink2.
    val p = LocalPalette.current
    BeingSheet({ vm.sheet = null }) {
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
        RuleRow(
            stringResource(R.string.rule_pay),
            stringResource(R.string.rule_pay_v),
            valueColor = p.ember,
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
        // listOfNotNull drops unset preferences. For example, if only whoMatters is set, told has
        // one entry and one quoted line appears; if all three are null, the whole section and its
        // label are skipped.
        if (told.isNotEmpty()) {
            SectionLabel(stringResource(R.string.you_told_me))
            told.forEach {
                // Each preference is wrapped in left and right typographic double quotes.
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

/**
 * This sheet has two layers: the sheet itself and, after it, a RenameDialog shown while renaming
 * is true.
 */
@Composable
fun SettingsSheet(vm: BeingViewModel, confirm: ConfirmItsYou) {
    val palette = LocalPalette.current
    // The flag is set by tapping the name row and cleared by either dialog button, so the dialog
    // opens above the sheet.
    var renaming by remember { mutableStateOf(false) }
    // Labels for the confirmation prompts behind adding this phone and resuming.
    val promptTitle = stringResource(R.string.money_prompt_title)
    // The resume label is used both for the button text and as the confirm label in the
    // confirmation prompt.
    val resumeLabel = stringResource(R.string.resume_all)
    val cancel = stringResource(R.string.cancel)
    val addSub = stringResource(R.string.add_phone_prompt_sub)
    // The same askPermit instance goes to PermitAskHost and to PermissionsSection, so both share
    // one asker.
    val askPermit = rememberPermitAsker()
    // Placed outside BeingSheet, so the host stays in composition for as long as SettingsSheet
    // does.
    PermitAskHost(askPermit)
    BeingSheet(onDismiss = { vm.sheet = null }) {
        SheetTitle(stringResource(R.string.settings_title))
        SectionLabel(stringResource(R.string.this_phone_section))
        // Tapping the screen row swaps this sheet for SEE_SCREEN by reassigning vm.sheet; the
        // value only reflects prefs.screenConsent.
        RuleRow(
            stringResource(R.string.rule_see_screen),
            stringResource(
                if (vm.prefs.screenConsent) R.string.power_on else R.string.power_off,
            ),
            onClick = { vm.sheet = Sheet.SEE_SCREEN },
            valueColor = palette.cool,
        )
        // Display-only status; adding or removing the phone happens through the button below.
        RuleRow(
            stringResource(R.string.this_phone_row),
            stringResource(
                if (vm.phoneAdded) R.string.this_phone_added else R.string.this_phone_not_added,
            ),
        )
        // One button at a time: Remove when phoneAdded is true, otherwise the primary Add button.
        if (vm.phoneAdded) {
            PillButton(
                stringResource(R.string.remove_this_phone),
                onClick = { vm.removeThisPhone() },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // The PhoneHardwareKey is built at tap time from confirm and the strings read above;
            // the same prompt title and cancel label are used again for resume.
            PillButton(
                stringResource(R.string.add_this_phone),
                onClick = {
                    vm.setUpThisPhone(PhoneHardwareKey(confirm, promptTitle, addSub, cancel))
                },
                modifier = Modifier.fillMaxWidth(),
                primary = true,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Channels are refreshed before the sheet switch, so ChannelsSheet opens after a refresh
        // has been requested. The value shows only the primary channel's label.
        RuleRow(
            stringResource(R.string.channels_title),
            stringResource(channelLabel(vm.channels.primary)),
            onClick = {
                vm.refreshChannels()
                vm.sheet = Sheet.CHANNELS
            },
            valueColor = palette.cool,
        )
        Spacer(Modifier.height(16.dp))
        PermissionsSection(askPermit)
        Spacer(Modifier.height(16.dp))
        SectionLabel(stringResource(R.string.you_section))
        // The value shown is the current displayName; tapping opens the rename dialog instead of
        // editing inline.
        RuleRow(
            stringResource(R.string.my_name_row),
            vm.displayName,
            onClick = { renaming = true },
            valueColor = palette.cool,
        )
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.look_row),
                Modifier.weight(1f),
                color = palette.ink,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Each chip is selected only when prefs.theme equals its own choice, so at most one of
            // the two is selected.
            GlassChip(
                stringResource(R.string.theme_night),
                onClick = { vm.setTheme(ThemeChoice.DARK) },
                selected = vm.prefs.theme == ThemeChoice.DARK,
            )
            GlassChip(
                stringResource(R.string.theme_day),
                onClick = { vm.setTheme(ThemeChoice.LIGHT) },
                selected = vm.prefs.theme == ThemeChoice.LIGHT,
            )
        }
        Spacer(Modifier.height(16.dp))
        SectionLabel(stringResource(R.string.about_section))
        // The version text is formatted from BuildConfig.VERSION_NAME through a string resource
        // with an argument.
        RuleRow(
            stringResource(R.string.about_name),
            stringResource(R.string.about_version, BuildConfig.VERSION_NAME),
        )
        Text(
            stringResource(R.string.about_line),
            Modifier.padding(bottom = 8.dp),
            color = palette.ink2,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        // Pausing is a plain tap; resuming has to be confirmed first.
        if (!vm.stopped) {
            // Pausing runs immediately on tap; the fill is the palette's no colour at 16% alpha.
            PillButton(
                stringResource(R.string.pause_all),
                onClick = { vm.pause() },
                modifier = Modifier.fillMaxWidth(),
                fill = palette.no.copy(alpha = 0.16f),
            )
            Text(
                stringResource(R.string.pause_note),
                Modifier.padding(top = 8.dp),
                color = palette.ink2,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // resumeChallenge is read at tap time and handed to confirm.confirm. Only the answer
            // callback calls vm.resume; the last callback is empty, so if it runs, the app stays
            // stopped.
            PillButton(
                resumeLabel,
                onClick = {
                    val challenge = vm.resumeChallenge()
                    confirm.confirm(
                        challenge,
                        promptTitle,
                        resumeLabel,
                        cancel,
                        { answer -> vm.resume(answer) },
                        {},
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                primary = true,
            )
        }
    }
    // Save renames and then hides the dialog; dismissing hides it without calling rename.
    if (renaming) {
        RenameDialog(
            current = vm.displayName,
            onSave = {
                vm.rename(it)
                renaming = false
            },
            onDismiss = { renaming = false },
        )
    }
}

/**
 * Creates the passkey. A note on what it protects comes first, then the
 * code field (at most 64 characters) and the create button.
 */
@Composable
fun PasskeySetupSheet(vm: BeingViewModel) {
    // The typed code is kept only in this sheet's remembered state, so closing the sheet discards
    // it.
    val p = LocalPalette.current
    var code by remember { mutableStateOf("") }
    BeingSheet(onDismiss = { vm.sheet = null }) {
        SheetTitle(stringResource(R.string.passkey_setup_title))
        Text(
            stringResource(R.string.passkey_setup_note),
            color = p.ink2,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // take(64) truncates edits and pastes. For example, pasting 100 characters keeps the first
        // 64.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.take(64) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.passkey_label)) },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // The button sends whatever text is currently in the field to createPasskey; this sheet
        // does no other check.
        PillButton(
            stringResource(R.string.passkey_create),
            onClick = { vm.createPasskey(code) },
            modifier = Modifier.fillMaxWidth(),
            primary = true,
        )
        Spacer(Modifier.height(16.dp))
    }
}

// ── Memory sheet: you can see, and forget ─────────

@Composable
fun MemorySheet(vm: BeingViewModel) {
    // Each remembered item is listed with its source and a link to forget it.
    val p = LocalPalette.current
    BeingSheet({ vm.sheet = null }) {
        SheetTitle(stringResource(R.string.memory_title))
        Text(stringResource(R.string.memory_note), color = p.ink2, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        val mem = vm.memory
        // Trust comes from the item's source label and sets both the card tint and the dot colour.
        mem.forEach { m ->
            val trusted = m.source.trusted
            // Untrusted items get the emberTint glass; trusted ones get no tint.
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)
                    .glass(p, RoundedCornerShape(18.dp), if (trusted) null else p.emberTint).padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Green-style ok dot for trusted sources, ember for untrusted ones.
                    Dot(if (trusted) p.ok else p.ember)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(sourceWords(m.source)),
                        color = p.ink3,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // clickable comes before padding, so the 6dp padding counts as part of the tap
                    // target for forget.
                    Text(
                        stringResource(R.string.forget),
                        color = p.cool,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.clickable { vm.forget(m.id) }.padding(6.dp),
                    )
                }
                Text(m.text, color = p.ink, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * Maps a source label to its display string. USER and CONNECTOR have their own strings, and every
 * other label falls back to the email wording.
 */
private fun sourceWords(l: Label) = when (l) {
    Label.USER -> R.string.src_you
    Label.CONNECTOR -> R.string.src_calendar
    else -> R.string.src_email
}

@Composable
fun RecordSheet(vm: BeingViewModel) {
    // The sheet shows a status line for the record chain, then one row per record.
    val p = LocalPalette.current
    BeingSheet({ vm.sheet = null }) {
        SheetTitle(stringResource(R.string.record_title))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // chainOk picks both the dot colour (ok or no) and the status text.
            Dot(if (vm.chainOk) p.ok else p.no)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(if (vm.chainOk) R.string.record_ok else R.string.record_broken), color = p.ink2, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        // Each row has a fixed 72dp time column and the record text beside it. The decision sets
        // the label and its colour through exhaustive whens over Verdict, so ALLOW, ASK and DENY
        // each have their own pair.
        vm.records.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
                Text(clock(r.ts), modifier = Modifier.width(72.dp), color = p.ink3, style = MaterialTheme.typography.labelMedium)
                Column(Modifier.weight(1f)) {
                    Text(r.plain, color = p.ink, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        stringResource(when (r.decision) { Verdict.ALLOW -> R.string.record_done; Verdict.ASK -> R.string.record_asked; Verdict.DENY -> R.string.record_refused }),
                        color = when (r.decision) { Verdict.ALLOW -> p.ok; Verdict.ASK -> p.ember; Verdict.DENY -> p.no },
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

// Formats an ISO-8601 instant as local wall-clock time; empty when it can't be parsed.
private fun clock(ts: String): String =
    runCatching {
        // Parses the text as an Instant and converts it to the device's default zone. It then
        // formats it as a 12-hour time with no leading zero on the hour, with the AM/PM marker in
        // the default locale. Any parse failure is caught by runCatching and turns into an empty
        // string, which leaves the time column blank.
        Instant.parse(ts).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a"))
    }.getOrDefault("")

/** The proof sheet: what I did, how I know, the thread, the record. */
@Composable
fun ProofSheet(card: DoneCard, onDismiss: () -> Unit) {
    // Dismissal goes to the caller's onDismiss instead of vm.sheet, so the caller decides what
    // closing does.
    val p = LocalPalette.current
    BeingSheet(onDismiss) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DoneMark(p.ok)
            Spacer(Modifier.width(10.dp))
            Text(card.title, style = MaterialTheme.typography.headlineSmall, color = p.ink)
        }
        SectionLabel(stringResource(R.string.proof_what_i_did))
        // Steps are numbered from 1 using index + 1; for example, three steps show 1, 2 and 3 in
        // the 24dp number column.
        card.proof.steps.forEachIndexed { i, step ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                Text("${i + 1}", Modifier.width(24.dp),
                    color = p.cool, style = MaterialTheme.typography.labelLarge)
                Text(step, modifier = Modifier.weight(1f),
                    color = p.ink, style = MaterialTheme.typography.bodyLarge)
            }
        }
        SectionLabel(stringResource(R.string.proof_how_i_know))
        Text(card.proof.evidence, color = p.ink, style = MaterialTheme.typography.bodyLarge)
        SectionLabel(stringResource(R.string.proof_thread))
        // Every thread line is a glass card with sender and text; only lines marked untrusted also
        // get the ember dot and the untrusted note.
        for (line in card.proof.thread) {
            Column(
                Modifier.fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .glass(p, RoundedCornerShape(18.dp))
                    .padding(14.dp)
            ) {
                Text(line.from, color = p.ink3, style = MaterialTheme.typography.labelMedium)
                Text(line.text, Modifier.padding(top = 2.dp),
                    color = p.ink, style = MaterialTheme.typography.bodyLarge)
                if (line.untrusted) {
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Dot(p.ember); Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.proof_untrusted),
                            modifier = Modifier.weight(1f),
                            color = p.ink2, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        SectionLabel(stringResource(R.string.proof_record))
        // The record text is shown as given on the card.
        Text(card.proof.record, color = p.ink, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The dialog is used by SettingsSheet, which passes the current name and handles save and dismiss.
 */
@Composable
fun RenameDialog(current: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // remember has no key, so the field is seeded from current once. If current changes while the
    // dialog is open, the field keeps its earlier text.
    var text by remember { mutableStateOf(current) }
    // Text input is capped at 48 characters by take(48). Save passes the field's text, trimmed to
    // that cap, to onSave without any other change.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(text) }) { RenameSaveText(p) } },
        dismissButton = { TextButton(onClick = onDismiss) { RenameCancelText(p) } },
        title = { Text(stringResource(R.string.rename_title), color = p.ink) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it.take(48) }, singleLine = true) },
        containerColor = p.bg2,
    )
}

/** Closing the sheet or tapping "Not now" marks the screen prompt as seen and dismisses the sheet. */
@Composable
fun SeeScreenSheet(vm: BeingViewModel, confirm: ConfirmItsYou) {
    // Closing the sheet and tapping Not now both go through close.
    val p = LocalPalette.current
    val promptTitle = stringResource(R.string.money_prompt_title)
    val promptSub = stringResource(R.string.screen_prompt_sub)
    val cancel = stringResource(R.string.cancel)
    // close records that the screen prompt was seen before clearing vm.sheet, so either way out
    // marks it seen.
    val close: () -> Unit = { vm.screenAskSeen(); vm.sheet = null }
    BeingSheet(onDismiss = close) {
        SheetTitle(stringResource(R.string.see_screen_title))
        Text(
            stringResource(R.string.see_screen_body),
            color = p.ink,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(20.dp))
        // The switch: on signs the screen-on challenge with this phone's key; off is sent unsigned.
        RuleRow(stringResource(R.string.rule_see_screen),
            stringResource(if (vm.prefs.screenConsent) R.string.power_on else R.string.power_off),
            onClick = { vm.setScreenConsent(!vm.prefs.screenConsent, PhoneHardwareKey(confirm, promptTitle, promptSub, cancel)) },
            valueColor = p.cool)
        // This text is shown every time, whatever the switch state.
        Text(stringResource(R.string.lite_unavailable), color = p.ink2,
            style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(12.dp))
        // Not now is the same close action as dismissing the sheet.
        PillButton(
            stringResource(R.string.not_now),
            onClick = close,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Shared by SettingsSheet and ChannelsSheet. The when is exhaustive over ChannelKind, so adding a
 * kind forces a label to be added here before this compiles.
 */
fun channelLabel(k: ChannelKind): Int = when (k) {
    ChannelKind.APP_PUSH -> R.string.ch_app_push; ChannelKind.WHATSAPP -> R.string.ch_whatsapp
    ChannelKind.SMS -> R.string.ch_sms; ChannelKind.TELEGRAM -> R.string.ch_telegram
    ChannelKind.SLACK -> R.string.ch_slack; ChannelKind.EMAIL -> R.string.ch_email
    ChannelKind.VOICE_CALL -> R.string.ch_voice_call
}
/**
 * Exhaustive over ChannelStatus, in the same way as channelLabel.
 */
private fun statusLabel(s: ChannelStatus): Int = when (s) {
    ChannelStatus.NOT_CONNECTED -> R.string.ch_status_not_connected
    ChannelStatus.PENDING -> R.string.ch_status_pending
    ChannelStatus.CONNECTED -> R.string.ch_status_connected
    ChannelStatus.UNAVAILABLE -> R.string.ch_status_unavailable
}

@Composable
fun ChannelsSheet(vm: BeingViewModel) {
    // The channel list is rendered from this one snapshot of vm.channels.
    val p = LocalPalette.current
    val channels = vm.channels
    // Holds the kind waiting for an address; null means no address box is shown.
    var adding by remember { mutableStateOf<ChannelKind?>(null) }
    BeingSheet(onDismiss = { vm.sheet = null }) {
        SheetTitle(rcString("channels.title", R.string.channels_title))
        Text(
            rcString("channels.sub", R.string.channels_sub),
            color = p.ink2, style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            rcString("channels.offline_note", R.string.channels_offline_note),
            color = p.ink2, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Every ChannelKind gets a row, in declaration order, whatever its status.
        for (kind in ChannelKind.entries) {
            val status = channels.statusOf(kind)
            // The primary channel shows the primary label in the cool colour instead of its status
            // text.
            val isPrimary = channels.primary == kind
            RuleRow(
                title = stringResource(channelLabel(kind)),
                value = stringResource(if (isPrimary) R.string.channels_primary else statusLabel(status)),
                valueColor = if (isPrimary) p.cool else null,
            )
            Row(
                modifier = Modifier.padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Make-primary is offered only for a non-primary kind that channels.canBePrimary
                // accepts.
                if (!isPrimary && channels.canBePrimary(kind)) {
                    GlassChip(
                        label = stringResource(R.string.channels_make_primary),
                        onClick = { vm.makePrimary(kind) },
                    )
                }
                // NOT_CONNECTED and UNAVAILABLE get a Connect chip. Kinds that need an address set
                // adding, which opens the address box; others connect at once with a null address.
                // Every other status gets Disconnect, except APP_PUSH, which gets neither chip.
                if (status == ChannelStatus.NOT_CONNECTED || status == ChannelStatus.UNAVAILABLE) {
                    GlassChip(
                        label = stringResource(R.string.channels_connect),
                        onClick = {
                            if (kind.needsAddress) adding = kind else vm.connectChannel(kind, null)
                        },
                    )
                } else if (kind != ChannelKind.APP_PUSH) {
                    // The app's own push channel offers no disconnect chip.
                    GlassChip(
                        label = stringResource(R.string.channels_disconnect),
                        onClick = { vm.disconnectChannel(kind) },
                    )
                }
            }
            // The voice-upgrade note is always shown under the voice-call row.
            if (kind == ChannelKind.VOICE_CALL) {
                Text(
                    stringResource(R.string.channels_voice_upgrade),
                    color = p.ink3, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // There is only one address box, below the list. Tapping Connect on another address kind
        // retargets it, and sending connects that kind and then clears adding.
        adding?.let { kind ->
            TypeBox(
                onSend = { addr ->
                    vm.connectChannel(kind, addr)
                    adding = null
                },
                placeholder = stringResource(R.string.channels_address_hint),
            )
        }
        // The refusal message sits at the end of the sheet. PLAN_REQUIRED reuses the voice-upgrade
        // text, and null shows nothing.
        when (vm.channelRefusal) {
            PrimaryRefusal.PLAN_REQUIRED -> Text(
                stringResource(R.string.channels_voice_upgrade),
                color = p.ink, style = MaterialTheme.typography.bodyMedium,
            )
            PrimaryRefusal.NOT_CONNECTED -> Text(
                stringResource(R.string.channels_not_connected),
                color = p.ink, style = MaterialTheme.typography.bodyMedium,
            )
            null -> Unit
        }
    }
}
