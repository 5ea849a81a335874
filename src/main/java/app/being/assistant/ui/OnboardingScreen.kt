/*
 * Drives the first-run flow from a single `OnboardingState` held by the view model, and sends
 * every user action back as an `OnboardingEvent`. The first three steps are a timed wake-up
 * animation on a black field; the view model advances those steps by itself after fixed delays.
 * Every later step shows a chat transcript, rebuilt from the state on each recomposition, above an
 * answer area chosen by the current step. The only local state is a few remembered flags: whether
 * the account sheet is open, and which channel a typed address belongs to.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package app.being.assistant.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.being.assistant.BeingViewModel
import app.being.assistant.R
import app.being.assistant.data.rcString
import app.being.assistant.domain.AssistantName
import app.being.assistant.domain.ChannelKind
import app.being.assistant.domain.OnboardingEvent
import app.being.assistant.domain.OnboardingState
import app.being.assistant.domain.Step
import app.being.assistant.domain.ThemeChoice
import app.being.assistant.domain.Tone
import app.being.presence.LivingLight
import app.being.presence.Mood
import kotlinx.coroutines.delay

/**
 * The first-run screens. Two modes, one place - [WakeUp] owns Step.DARK–Step.HELLO,
 * [OnboardingChat] owns the rest. State is the [OnboardingState]; this file only
 * draws and reports events back.
 */
@Composable
fun OnboardingScreen(vm: BeingViewModel) {
    // Every branch below reads this single snapshot, so the transcript and the answer area always
    // describe the same step.
    val state = vm.onboarding
    // The effect is keyed on the step, so a step change cancels any pending delay. If a tap moves
    // past HELLO, the 2800 ms timer is dropped and cannot send a second HelloSeen.
    LaunchedEffect(state.step) {
        when (state.step) {
            // With no tap, the wake-up lasts about 700 + 2000 + 2800 = 5500 ms before the chat
            // appears.
            Step.DARK -> { delay(700); vm.onOnboarding(OnboardingEvent.Ignited) }
            Step.IGNITE -> { delay(2000); vm.onOnboarding(OnboardingEvent.Woke) }
            // HELLO shows for a moment, then moves on by itself.
            Step.HELLO -> { delay(2800); vm.onOnboarding(OnboardingEvent.HelloSeen) }
            else -> Unit
        }
    }
    // Steps are compared in declaration order, so DARK, IGNITE and HELLO must stay declared before
    // every chat step for this split to hold.
    if (state.step <= Step.HELLO) {
        // The tap sends HelloSeen at any of the three wake steps, not only at HELLO.
        WakeUp(
            step = state.step,
            // The whole screen is the tap target; a tap skips ahead.
            onTap = { vm.onOnboarding(OnboardingEvent.HelloSeen) },
        )
    } else {
        // Once past HELLO, `WakeUp` leaves the composition, so the hello text's fade-in is never
        // followed by a visible exit.
        OnboardingChat(vm, state)
    }
}

/** The dark: the whole screen is a black field until the presence lights it. */
@Composable
fun WakeUp(step: Step, onTap: () -> Unit) {
    // The target flips to 1 at IGNITE and stays at 1 afterwards. The 1900 ms run finishes just
    // before the 2000 ms IGNITE delay sends Woke.
    val ignite by animateFloatAsState(
        targetValue = if (step >= Step.IGNITE) 1f else 0f,
        animationSpec = tween(1900, easing = FastOutSlowInEasing),
        label = "ignite",
    )
    // Used with `indication = null`, so tapping the whole screen shows no ripple.
    val noRipple = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = noRipple, indication = null, onClick = onTap)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 280 dp square holds both the spark and the presence. The presence's scale below
        // is measured against this size.
        Box(
            modifier = Modifier.size(280.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The first spark: a tiny soft dot that fades as the presence grows.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .graphicsLayer {
                        // The spark fades twice as fast as the presence grows. At ignite 0.25 its
                        // alpha is 0.5, and from ignite 0.5 onward it is fully gone.
                        alpha = (1f - ignite * 2f).coerceIn(0f, 1f)
                    }
                    .clip(CircleShape)
                    .background(Color(0xFFE8EBFF))
            )
            // The presence starts small and fades in as the spark fades.
            if (step >= Step.IGNITE) {
                // This is only composed from IGNITE on, so during DARK the spark is the only thing
                // on screen.
                LivingLight(
                    mood = Mood.DONE,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The scale runs from 4% to 100% of the 280 dp box. At ignite 0 that
                            // is about 11.2 dp; at ignite 0.5 it is 52%, about 146 dp.
                            scaleX = 0.04f + 0.96f * ignite
                            scaleY = 0.04f + 0.96f * ignite
                            // The clamp keeps alpha inside 0..1 even if the eased value briefly
                            // leaves that range.
                            alpha = ignite.coerceIn(0f, 1f)
                        },
                    dark = true,
                )
            }
        }
        // The slide starts a quarter of the content's own height below its place and rises during
        // the same 1000 ms as the fade.
        AnimatedVisibility(
            visible = step == Step.HELLO,
            enter = fadeIn(tween(1000)) + slideInVertically(tween(1000)) { it / 4 },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Uses the same key and fallback as the transcript's first line, so the greeting
                // reads the same in both modes.
                Text(
                    text = rcString("onboarding.hello", R.string.onb_hello),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.94f),
                    style = MaterialTheme.typography.displaySmall,
                )
                // The secondary line is drawn at 45% alpha, against 94% for the greeting above it.
                Text(
                    text = stringResource(R.string.onb_hello_hint),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/** The rest: a chat under the presence, with the answer area for the current step below. */
@Composable
private fun OnboardingChat(vm: BeingViewModel, state: OnboardingState) {
    // The chat follows the current palette, unlike the wake-up, which is always drawn on black.
    val p = LocalPalette.current
    // Called with the view model's current `googleReady`, which picks the wording of the sign-in
    // line.
    val lines = transcript(state, googleReady = vm.googleReady)
    val listState = rememberLazyListState()
    // Keyed on the line count, so the list scrolls only when a line is added or removed. A line
    // whose text changes but keeps the count does not trigger a scroll.
    LaunchedEffect(lines.size) {
        // The emptiness check keeps `lines.size - 1` from becoming -1.
        if (lines.isNotEmpty()) listState.animateScrollToItem(lines.size - 1)
    }
    // A Box is used so the atmosphere lies underneath the column drawn after it.
    Box(
        Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first, so it sits behind the presence, the transcript and the answers.
        Atmosphere(p)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
        ) {
            // The presence stays on top; it shows Mood.DONE while a touched tone is being picked.
            LivingLight(
                mood = if (state.step == Step.PICK_TONE && state.toneTouched) Mood.DONE else Mood.CALM,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .size(120.dp)
                    .align(Alignment.CenterHorizontally),
                dark = p.dark,
                compact = true,
            )
            // `weight(1f)` gives the transcript whatever height the presence and the answer area
            // leave. This keeps the answers pinned to the bottom as the list grows.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are addressed by index with no keys, because the transcript is rebuilt in
                // full from the state each time.
                items(lines.size) { i -> ChatLine(lines[i]) }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Exactly one answer area is shown per step. Steps not listed here, including the
                // wake steps, show none.
                when (state.step) {
                    // The answer is sent as display text, whether it came from a chip or was
                    // typed. The transcript then echoes `state.slips` back.
                    Step.ASK_SLIPS -> AnswerArea(
                        options = listOf(R.string.onb_slips_1, R.string.onb_slips_2, R.string.onb_slips_3),
                        onAnswer = { vm.onOnboarding(OnboardingEvent.Answered(it)) },
                    )
                    // Picking a tone and continuing are separate events, so the user can try tones
                    // before committing.
                    Step.PICK_TONE -> TonePicker(
                        selected = state.tone,
                        onPick = { vm.onOnboarding(OnboardingEvent.TonePicked(it)) },
                        onContinue = { vm.onOnboarding(OnboardingEvent.Next) },
                    )
                    Step.ASK_WHO -> AnswerArea(
                        options = listOf(R.string.onb_who_1, R.string.onb_who_2, R.string.onb_who_3),
                        onAnswer = { vm.onOnboarding(OnboardingEvent.Answered(it)) },
                    )
                    Step.PICK_THEME -> ThemePicker(
                        selected = state.theme,
                        onPick = { vm.onOnboarding(OnboardingEvent.ThemePicked(it)) },
                        onContinue = { vm.onOnboarding(OnboardingEvent.Next) },
                    )
                    Step.ASK_NEVER -> AnswerArea(
                        options = listOf(R.string.onb_never_1, R.string.onb_never_2, R.string.onb_never_3),
                        onAnswer = { vm.onOnboarding(OnboardingEvent.Answered(it)) },
                    )
                    Step.NAME_IT -> NamePicker(
                        draft = state.nameDraft,
                        suggested = state.suggestedName,
                        onTyped = { vm.onOnboarding(OnboardingEvent.NameTyped(it)) },
                        onConfirm = { vm.onOnboarding(OnboardingEvent.NameConfirmed) },
                    )
                    // Takes the view model itself, because sign-in calls methods on it beyond
                    // `onOnboarding`.
                    Step.SIGN_IN -> SignInArea(vm)
                    // The first argument is the submit callback. Any rejection comes back as
                    // `phoneInvalid` and is shown in the transcript.
                    Step.ASK_PHONE -> TypeBox(
                        { vm.onOnboarding(OnboardingEvent.PhoneGiven(it)) },
                        placeholder = stringResource(R.string.onb_phone_hint),
                    )
                    // A plain yes/no pair, with no free-text box.
                    Step.ASK_WHATSAPP -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GlassChip(stringResource(R.string.onb_yes), { vm.onOnboarding(OnboardingEvent.WhatsAppAnswered(true)) })
                        GlassChip(stringResource(R.string.onb_no), { vm.onOnboarding(OnboardingEvent.WhatsAppAnswered(false)) })
                    }
                    // The current state is passed so that channels already given show as selected.
                    Step.MORE_CHANNELS -> MoreChannels(
                        state = state,
                        onAnswer = { kind, text -> vm.onOnboarding(OnboardingEvent.ChannelOffered(kind, text)) },
                        onDone = { vm.onOnboarding(OnboardingEvent.ChannelsDone) },
                    )
                    else -> Unit
                }
            }
        }
    }
}

/** The conversation so far, as (from-the-assistant, text) lines. The answered
 *  values fill their blanks, so what you see is what is being remembered. */
@Composable
private fun transcript(state: OnboardingState, googleReady: Boolean = true): List<Pair<Boolean, String>> {
    // Each pair is (spoken by the assistant, text). Questions appear once their step is reached;
    // answers appear once their state field is set. The fixed order here is the order the
    // conversation is read in.
    val out = mutableListOf<Pair<Boolean, String>>()
    out += true to rcString("onboarding.hello", R.string.onb_hello)
    out += true to rcString("onboarding.q.slips", R.string.onb_q_slips)
    state.slips?.let { out += false to it }
    // A choice step's question uses `>=`, while its answer (below) uses `>`. At PICK_TONE the
    // question shows but no tone is echoed; after Next, the label and the acknowledgement follow
    // it.
    if (state.step >= Step.PICK_TONE) out += true to rcString("onboarding.q.tone", R.string.onb_q_tone)
    if (state.step > Step.PICK_TONE) {
        // `state.tone` always has a value here, so the line appears as soon as the step is past
        // PICK_TONE.
        out += false to stringResource(toneLabel(state.tone))
        out += true to stringResource(toneAck(state.tone))
    }
    if (state.step >= Step.ASK_WHO) out += true to rcString("onboarding.q.who", R.string.onb_q_who)
    state.whoMatters?.let { out += false to it }
    // Appearance, asked once the basics are in.
    if (state.step >= Step.PICK_THEME) out += true to rcString("onboarding.q.theme", R.string.onb_q_theme)
    if (state.step > Step.PICK_THEME) {
        // Any theme value other than DARK, including none, is echoed as the day label.
        out += false to stringResource(if (state.theme == ThemeChoice.DARK) R.string.theme_night else R.string.theme_day)
    }
    if (state.step >= Step.ASK_NEVER) out += true to stringResource(R.string.onb_q_never)
    // The note is tied to the answer, not to the step, so it appears only once an answer exists.
    state.neverWithoutAsking?.let {
        out += false to it
        out += true to stringResource(R.string.onb_never_note)
    }
    if (state.step >= Step.NAME_IT) out += true to rcString("onboarding.q.name", R.string.onb_q_name)
    state.name?.let { out += false to it }
    // The line is formatted with a name: the confirmed one if set, otherwise the suggestion.
    if (state.step >= Step.SIGN_IN) {
        out += true to stringResource(
            when {
                googleReady -> R.string.onb_sign_in_line
                else -> R.string.onb_sign_in_line_passkey
            },
            state.name ?: state.suggestedName,
        )
    }
    // Depends only on the flag, so once declined the note stays in every later transcript.
    if (state.signInDeclined) out += true to stringResource(R.string.onb_sign_in_declined)
    if (state.step >= Step.ASK_PHONE) out += true to rcString("onboarding.q.phone", R.string.onb_q_phone)
    // Shown only while the user is still on ASK_PHONE, so the warning disappears once a valid
    // number moves the flow on.
    if (state.step == Step.ASK_PHONE && state.phoneInvalid) out += true to stringResource(R.string.onb_phone_invalid)
    state.phone?.let { out += false to it }
    if (state.step >= Step.ASK_WHATSAPP) out += true to rcString("onboarding.q.whatsapp", R.string.onb_q_whatsapp)
    // The stored boolean is shown as the same yes/no labels the chips used.
    state.whatsappOnPhone?.let { out += false to stringResource(if (it) R.string.onb_yes else R.string.onb_no) }
    if (state.step >= Step.MORE_CHANNELS) out += true to rcString("onboarding.q.channels", R.string.onb_q_channels)
    // One line per given channel, such as "label: address", in the iteration order of
    // `extraChannels`.
    state.extraChannels.forEach { (kind, addr) -> out += false to "${stringResource(channelLabel(kind))}: $addr" }
    return out
}

/**
 * Returns a string resource id. The `when` has no else branch, so adding a Tone does not compile
 * until it is mapped here and in `toneAck`.
 */
private fun toneLabel(t: Tone): Int = when (t) {
    Tone.CALM_FRIEND -> R.string.tone_calm
    Tone.PROFESSIONAL -> R.string.tone_pro
    Tone.MATCHES_ME -> R.string.tone_match
}

/** What the presence says after the tone is picked. */
private fun toneAck(t: Tone): Int = when (t) {
    Tone.CALM_FRIEND -> R.string.onb_tone_ok_calm
    Tone.PROFESSIONAL -> R.string.onb_tone_ok_pro
    Tone.MATCHES_ME -> R.string.onb_tone_ok_match
}

// ===== answer areas - chips you can tap, and a box you can type in =====

@Composable
private fun AnswerArea(options: List<Int>, onAnswer: (String) -> Unit) {
    // Chips wrap onto new lines when they do not fit across the width.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Labels are resolved before being sent, so the reported answer is the localized chip
        // text, exactly as it will appear in the transcript.
        options.map { stringResource(it) }.forEach { label ->
            GlassChip(label, { onAnswer(label) })
        }
    }
    // Always a box too, for an answer the chips don't offer.
    TypeBox(onAnswer)
}

/**
 * Shows the three tones as cards, each with a label and a sample sentence, plus a button that
 * moves on. Selection and continuing are reported separately.
 */
@Composable
private fun TonePicker(selected: Tone?, onPick: (Tone) -> Unit, onContinue: () -> Unit) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(20.dp)
    // A fixed list sets the on-screen order, independent of how Tone is declared.
    listOf(Tone.CALM_FRIEND, Tone.PROFESSIONAL, Tone.MATCHES_ME).forEach { t ->
        val isSelected = t == selected
        // The selected card gets a tinted fill with a 1.5 dp cool border; the others get the glass
        // look. `clickable` comes before `padding`, so the padded area also takes taps.
        val mod = Modifier
            .fillMaxWidth()
            .then(
                if (isSelected) Modifier.clip(shape).background(p.coolTint).border(1.5.dp, p.cool, shape)
                else Modifier.glass(p, shape)
            )
            .clickable(role = Role.Button) { onPick(t) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
        Column(modifier = mod) {
            Text(
                text = stringResource(toneLabel(t)),
                color = if (isSelected) p.cool else p.ink3,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = stringResource(
                    when (t) {
                        Tone.CALM_FRIEND -> R.string.tone_example_calm
                        Tone.PROFESSIONAL -> R.string.tone_example_pro
                        Tone.MATCHES_ME -> R.string.tone_example_match
                    }
                ),
                color = p.ink,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    // The button sends Next whether or not a card was tapped. It relies on `state.tone` already
    // holding a value.
    PillButton(
        text = stringResource(R.string.this_one),
        onClick = onContinue,
        primary = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Night or day, each shown as a live preview card. */
@Composable
private fun ThemePicker(selected: ThemeChoice?, onPick: (ThemeChoice) -> Unit, onContinue: () -> Unit) {
    // The two cards share the width equally through `weight(1f)` and are separated by 12 dp.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ThemeCard(
            title = stringResource(R.string.theme_night),
            dark = true,
            isSelected = selected == ThemeChoice.DARK,
            modifier = Modifier.weight(1f),
            onClick = { onPick(ThemeChoice.DARK) },
        )
        ThemeCard(
            title = stringResource(R.string.theme_day),
            dark = false,
            isSelected = selected == ThemeChoice.LIGHT,
            modifier = Modifier.weight(1f),
            onClick = { onPick(ThemeChoice.LIGHT) },
        )
    }
    // As in the tone picker, continuing does not check that a card was picked.
    PillButton(
        text = stringResource(R.string.keep_this),
        onClick = onContinue,
        primary = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ThemeCard(title: String, dark: Boolean, isSelected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(22.dp)
    // The card's fill and title use the previewed palette, while its border uses the current one.
    // A night card therefore keeps a border that matches the screen it sits on.
    val preview = if (dark) NightPalette else DayPalette
    // The selected card gets a 2 dp cool border; the others get a 1 dp line border.
    Column(
        modifier = modifier
            .height(168.dp)
            .clip(shape)
            .background(preview.bg)
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) p.cool else p.line, shape)
            .clickable(role = Role.Button) { onClick() }
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A living preview of the look.
        LivingLight(
            mood = Mood.CALM,
            dark = dark,
            compact = true,
            modifier = Modifier
                .weight(1f)
                .aspectRatio(1f),
        )
        Text(
            text = title,
            color = preview.ink,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** The name step: free text, with a few suggestions one tap away and the
 *  note always on screen. */
@Composable
private fun NamePicker(draft: String, suggested: String, onTyped: (String) -> Unit, onConfirm: () -> Unit) {
    val p = LocalPalette.current
    // The suggestions come from a string array, so their number and order come from resources.
    val chips = stringArrayResource(R.array.name_suggestions).toList()
    Box(
        Modifier
            .fillMaxWidth()
            .glass(p, RoundedCornerShape(22.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The hint sits in the same TopStart box under the field, acting as a placeholder that
        // vanishes on the first character.
        if (draft.isEmpty()) {
            Text(
                text = stringResource(R.string.onb_name_hint),
                color = p.ink3,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The field is controlled: each keystroke goes to the view model, and the text shown is
        // whatever `state.nameDraft` holds after that.
        BasicTextField(
            value = draft,
            onValueChange = onTyped,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.titleMedium.copy(color = p.ink),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onConfirm() }),
            singleLine = true,
            cursorBrush = SolidColor(p.cool),
        )
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip replaces the draft through the same typing event. It shows as selected when it
        // equals the draft with surrounding spaces removed.
        chips.forEach { s ->
            GlassChip(s, { onTyped(s) }, selected = s == draft.trim())
        }
    }
    // The note, always within sight.
    Text(
        text = rcString("onboarding.name_note", R.string.onb_name_note),
        color = p.ink2,
        style = MaterialTheme.typography.bodyMedium,
    )
    // When `clean` gives null, the button shows the suggested name instead of the draft.
    val shown = AssistantName.clean(draft)
    PillButton(
        text = stringResource(R.string.onb_name_ok, shown ?: suggested),
        onClick = onConfirm,
        primary = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The account step. Without Google sign-in ready, the passkey button keeps
 *  the flow moving; with it, the Google button opens a sheet with the
 *  account to pick. */
@Composable
private fun SignInArea(vm: BeingViewModel) {
    val p = LocalPalette.current
    // Remembered only while this step is shown, so leaving and returning starts with the sheet
    // closed.
    var choosing by remember { mutableStateOf(false) }
    // The early return means none of the Google controls below are composed when `googleReady` is
    // false.
    if (!vm.googleReady) {
        // Without Google sign-in: continue with the passkey.
        PillButton(
            stringResource(R.string.onb_passkey_continue),
            onClick = { vm.continueWithPasskey() },
            primary = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(stringResource(R.string.onb_passkey_note), color = p.ink2, style = MaterialTheme.typography.bodyMedium)
        return
    }
    // The button only opens the sheet; signing in happens when the account row is tapped.
    GoogleButton(onClick = { choosing = true })
    Text(stringResource(R.string.onb_fingerprint_note), color = p.ink2, style = MaterialTheme.typography.bodyMedium)
    if (choosing) {
        // Only dismissal sends SignInDeclined. The transcript then adds the declined note.
        BeingSheet(onDismiss = {
            choosing = false
            // Closing the sheet without picking the account counts as declining.
            vm.onOnboarding(OnboardingEvent.SignInDeclined)
        }) {
            Text(
                stringResource(R.string.onb_choose_account),
                color = p.ink,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // One row for the one account; tapping it signs in.
            val row = Modifier
                .fillMaxWidth()
                .glass(p, RoundedCornerShape(18.dp))
                .clickable { choosing = false; vm.signInWithGoogle() }
                .padding(14.dp)
            Row(row, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape)
                        .background(p.coolTint),
                    contentAlignment = Alignment.Center,
                ) {
                    // `take(1)` on an empty name gives an empty string, leaving the circle blank
                    // instead of failing.
                    Text(vm.demoAccount.name.take(1), color = p.cool, style = MaterialTheme.typography.titleMedium)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    // The row shows the name and email taken from `vm.demoAccount`.
                    Text(vm.demoAccount.name, color = p.ink, style = MaterialTheme.typography.labelLarge)
                    Text(vm.demoAccount.email, color = p.ink2, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** The "sign in with Google" button: a white panel with the four-color mark,
 *  drawn here. */
@Composable
private fun GoogleButton(onClick: () -> Unit) {
    // 50 here is a percentage, so the ends are fully round at any height.
    val shape = RoundedCornerShape(50)
    val buttonModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 54.dp)
        .clip(shape)
        .background(Color.White)
        .border(1.dp, Color(0x1F000000), shape)
        .clickable(role = Role.Button) { onClick() }
        .padding(horizontal = 20.dp)
    Row(
        buttonModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The stroke is 20% of the width and the inset is 10%, which is half the stroke. A
        // centered stroke therefore ends exactly at the canvas edge. At 60 px, for example, the
        // stroke is 12 px and the arcs sit in a 48 × 48 px box offset by 6 px.
        Canvas(Modifier.size(20.dp)) {
            // The four-color arc with its bar.
            val stroke = Stroke(width = size.width * 0.2f)
            val inset = size.width * 0.1f
            Size(size.width - inset * 2, size.height - inset * 2).let { box ->
                drawArc(Color(0xFFEA4335), 200f, 110f, false, Offset(inset, inset), box, style = stroke)
                drawArc(Color(0xFFFBBC05), 130f, 70f, false, Offset(inset, inset), box, style = stroke)
                drawArc(Color(0xFF34A853), 40f, 90f, false, Offset(inset, inset), box, style = stroke)
                drawArc(Color(0xFF4285F4), -10f, 50f, false, Offset(inset, inset), box, style = stroke)
                // The bar runs at half height from 52% to 92% of the width, with the same
                // thickness as the arcs. It joins the arc that starts at -10°.
                drawLine(
                    Color(0xFF4285F4),
                    Offset(size.width * 0.52f, size.height * 0.5f),
                    Offset(size.width * 0.92f, size.height * 0.5f),
                    strokeWidth = size.width * 0.2f,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // A fixed dark color is used, because the panel is white in both palettes.
        Text(
            text = stringResource(R.string.onb_google),
            color = Color(0xFF1F1F1F),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** The other channels, offered after phone and WhatsApp: a chip per channel,
 *  a box for its address once one is picked, and a chip to finish. */
@Composable
private fun MoreChannels(
    state: OnboardingState,
    onAnswer: (ChannelKind, String) -> Unit,
    onDone: () -> Unit,
) {
    // Which channel the next typed line belongs to.
    var picked by remember { mutableStateOf<ChannelKind?>(null) }
    // The done chip shares the row with the channel chips and wraps with them.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip counts as selected while it is being answered or once its channel is in
        // `extraChannels`, so given channels stay marked.
        listOf(ChannelKind.TELEGRAM, ChannelKind.SLACK, ChannelKind.EMAIL).forEach { kind ->
            GlassChip(
                stringResource(channelLabel(kind)),
                { picked = kind },
                selected = picked == kind || state.extraChannels.containsKey(kind),
            )
        }
        // Finishing does not require any channel to have been given.
        GlassChip(stringResource(R.string.onb_channels_done), onDone)
    }
    // The address box exists only while a channel is picked. Tapping another chip first switches
    // which channel the next line belongs to.
    picked?.let { kind ->
        TypeBox(
            {
                onAnswer(kind, it)
                // Clearing the pick hides the box after each address. Adding another channel
                // starts again with a chip tap.
                picked = null
            },
            placeholder = stringResource(R.string.channels_address_hint),
        )
    }
}
