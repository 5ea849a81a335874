package app.being.assistant.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.being.assistant.R
import app.being.assistant.domain.AskCard
import app.being.assistant.domain.BeingSays
import app.being.assistant.domain.ChatItem
import app.being.assistant.domain.DoneCard
import app.being.assistant.domain.MoneyCard
import app.being.assistant.domain.YouSaid
import app.being.assistant.domain.YouSent
import app.being.presence.LivingLight
import app.being.presence.Mood
import app.being.presence.rememberReducedMotion

/** A chat item's key is its id; a time line's key is its time, shown once per thread. */
private val threadKey: (Any?) -> Any = { if (it is ChatItem) it.id else "time $it" }

/**
 * The home screen drawn from [state]: the header (menu, name, status, presence), the thread, the
 * chat bar, and over them the side panel or the proof panel while open. Every tap goes out
 * through [actions].
 */
@Composable
fun HomeView(state: HomeState, actions: HomeActions) {
    val p = LocalPalette.current
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // A time line goes before the first item of each time not shown yet, so a time never repeats
    // and every key stays unique.
    val items = remember(state.chat) {
        val seen = HashSet<String>()
        buildList<Any?> {
            for (c in state.chat) {
                if (c.time.isNotBlank() && seen.add(c.time)) add(c.time)
                add(c)
            }
        }
    }
    val listState = rememberLazyListState()
    // Follows the newest item as the thread grows.
    LaunchedEffect(items.size) {
        if (items.isNotEmpty()) listState.animateScrollToItem(items.size - 1)
    }
    val labels = BarLabels(
        stringResource(R.string.attach_cd), stringResource(R.string.ui_photos),
        stringResource(R.string.ui_files), stringResource(R.string.ui_remove),
        stringResource(R.string.voice_cd), stringResource(R.string.call_cd),
        stringResource(R.string.ui_send), stringResource(R.string.ui_field),
        stringResource(R.string.ui_hint),
    )
    // The motion field's geometry, in dp, from the header's light and the chat bar as laid out.
    val density = LocalDensity.current.density
    var light by remember { mutableStateOf(Rect.Zero) }
    var horizon by remember { mutableStateOf(0f) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Atmosphere(p, busy = state.mood == Mood.WORKING)
        MotionField(state.mood, p.dark, light.center.x, light.center.y, light.width / 2, horizon, light.center.y, Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().padding(top = top, bottom = bottom).imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot tells that something waits before the panel is opened.
                RoundGlass(Glyph.MENU, stringResource(R.string.menu_open), dot = state.needs > 0) {
                    actions.menu(true)
                }
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(state.name, maxLines = 1, style = mona(19f, 640).copy(color = p.ink))
                    Text(state.status, maxLines = 1, style = body(p.ink2, 430, 14f))
                }
                LivingLight(
                    state.mood,
                    Modifier.size(48.dp).onGloballyPositioned { c ->
                        val b = c.boundsInRoot()
                        light = Rect(b.left / density, b.top / density, b.right / density, b.bottom / density)
                    },
                    p.dark, compact = true,
                    reducedMotion = LocalStill.current || rememberReducedMotion(),
                )
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val content = ThreadItemContent(items, p, state, actions)
                items(items.size, key = { threadKey(items[it]) }) { i ->
                    with(content) { Item(i) }
                }
            }
            ChatBar(
                state.name, state.draft, actions.draft, state.chips, state.attachment,
                state.attachMenu, state.note, actions.attach, actions.photos, actions.files,
                actions.dropAttachment, actions.speak, actions.call, actions.send, labels,
                Modifier.onGloballyPositioned { horizon = it.boundsInRoot().top / density }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        val close = stringResource(R.string.close)
        val width = maxWidth
        // The panel sits beside the scrim rather than over it, so only a tap on the scrim closes.
        if (state.drawer) {
            BackHandler { actions.menu(false) }
            Row(Modifier.fillMaxSize().background(p.scrim)) {
                SidePanelSlot(state, actions, width, top, bottom).Content()
                Box(Modifier.weight(1f).fillMaxHeight().press(close, 1f) { actions.menu(false) })
            }
        }
        if (state.proof != null) {
            BackHandler { actions.closeProof() }
            Box(Modifier.fillMaxSize().background(p.scrim).press(close, 1f) { actions.closeProof() })
            ProofSlot(state, top, bottom).Content()
        }
    }
}

/**
 * One row of the thread, by the kind of [item]: the being's words, yours, a file you sent, a
 * question with its yes and no, a payment to look at, or a finished task with its proof.
 */
@Composable
fun ChatRow(item: ChatItem, state: HomeState, actions: HomeActions) {
    val p = LocalPalette.current
    when (item) {
        is BeingSays -> BeingBubble(item.text, state.name, item.time)
        is YouSaid -> YouBubble(item.text)
        is YouSent -> Row(Modifier.fillMaxWidth().padding(start = 64.dp), horizontalArrangement = Arrangement.End) {
            Bubble(true) {
                Column(horizontalAlignment = Alignment.End) {
                    AttachmentPreview(item.attachment, p.meInk, p.meInk.copy(alpha = .7f), p.meInk.copy(alpha = .1f), true)
                    if (item.text.isNotBlank()) {
                        Text(item.text, Modifier.padding(top = 8.dp), style = body(p.meInk))
                    }
                }
            }
        }
        is AskCard -> Column(Modifier.fillMaxWidth()) {
            BeingBubble(item.text, state.name, item.time)
            // Open until answered; then the answer stays as one quiet line.
            val answer = item.answer
            if (answer == null) {
                Replies(
                    stringResource(R.string.ui_no), stringResource(R.string.ui_yes),
                    { actions.no(item) }, { actions.yes(item) },
                )
            } else {
                Text(
                    stringResource(if (answer) R.string.you_said_yes else R.string.you_said_no),
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    textAlign = TextAlign.End,
                    style = body(p.ink3, 430, 14f),
                )
            }
        }
        is MoneyCard -> Column(
            Modifier.fillMaxWidth().padding(end = 40.dp)
                .glass(p, RoundedCornerShape(22.dp), p.warnTint, p.warnLine)
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(p.warn)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.ui_money_head), style = mona(13.5f, 600).copy(color = p.warn))
            }
            Text(item.text, Modifier.padding(top = 6.dp), style = body(p.ink))
            if (item.settled) {
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    DoneMark(p.ok)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.settled), style = body(p.ink2, 560, 15f))
                }
            } else {
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillButton(stringResource(R.string.ui_not_now), { actions.notNowMoney(item) }, Modifier.weight(1f))
                    PillButton(
                        stringResource(R.string.ui_look_at_it), { actions.lookAtMoney(item) },
                        Modifier.weight(1f), fill = p.warnFill,
                    )
                }
            }
        }
        is DoneCard -> Column(
            Modifier.fillMaxWidth().padding(end = 40.dp)
                .press(stringResource(R.string.ui_see_how)) { actions.openProof(item) }
                .glass(p, RoundedCornerShape(22.dp))
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DoneMark(p.ok)
                Spacer(Modifier.width(10.dp))
                Text(item.title, Modifier.weight(1f), style = body(p.ink, 560))
            }
            Text(
                stringResource(R.string.tap_for_proof),
                Modifier.padding(start = 32.dp, top = 8.dp),
                style = body(p.cool, 560, 14f),
            )
        }
    }
}
