/*
 * Draws a full-screen payment approval prompt in amber, using colours from LocalPalette and text
 * styles from mona. The screen has three layers: a glow painted on a Canvas, then a scrolling
 * column with the spark, status, amount and recipient, and then a card of fact rows built by Fact.
 * The stopped and calm flags only decide which strings, mood and buttons appear. The caller owns
 * what happens next through the onNotNow, onPay and onClose callbacks.
 */
package app.being.assistant.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

import app.being.assistant.R
import app.being.presence.LivingLight
import app.being.presence.Mood
import app.being.presence.rememberReducedMotion

/** Payment approval screen on amber: a living spark, the amount and recipient, fact rows, and a deny
    button with a glass pay button below it — or a single close button once [calm]. */
@Composable
fun MoneyView(
    amount: String?,
    who: String,
    whatData: String,
    why: String,
    consequence: String,
    stopped: Boolean,
    calm: Boolean,
    note: String?,
    onNotNow: () -> Unit,
    onClose: () -> Unit,
    onPay: () -> Unit,
) {
    val p = LocalPalette.current
    // Keeps the top padding at least 28dp even when the reported status bar inset is smaller or
    // zero; a 24dp inset yields 28dp, a 40dp inset yields 40dp.
    val statusTop = max(WindowInsets.statusBars.asPaddingValues().calculateTopPadding(), 28.dp)
    // The floor here is 10dp and the column adds 12dp on top, so a 48dp navigation bar gives 60dp
    // bottom padding and no inset gives 22dp.
    val navBottom = max(WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(), 10.dp)
    Box(Modifier.fillMaxSize().background(p.amberBg)) {
        // Amber glow near the top, drawn as a circle squashed vertically around its center.
        Canvas(Modifier.fillMaxSize()) {
            // The glow centre sits horizontally centred at 12% of the height, so on an 800px-tall
            // canvas it is 96px from the top.
            val cx = size.width / 2
            val cy = size.height * 0.12f
            // The vertical factor depends on the aspect ratio, for example 0.9·800/(1.3·400) ≈
            // 1.38 on a 400×800 canvas. That stretches the glow vertically, and a canvas shorter
            // than about 1.44 times its width gets a factor below 1 instead.
            val scaleY = size.height * 0.9f / (1.3f * size.width)
            // Pivoting on the glow centre keeps the centre fixed while the scale acts; scaling
            // around the origin would slide the glow down the screen.
            scale(scaleX = 1f, scaleY = scaleY, pivot = Offset(cx, cy)) {
                // The gradient radius matches the circle radius, so the colour reaches full
                // transparency exactly at the circle's edge and leaves no hard rim; with w=400
                // both radii are 260px before the vertical scale.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(p.amberGlow, Color.Transparent),
                        center = Offset(cx, cy), radius = size.width * 0.65f,
                    ),
                    radius = size.width * 0.65f, center = Offset(cx, cy),
                )
            }
        }
        // Content scrolls vertically so the buttons stay reachable on small screens.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = statusTop, end = 24.dp, bottom = navBottom + 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only 146dp is reserved for the spark, while requiredSize forces it to 190dp and the
            // offset lifts it 8dp, so it overflows this box and overlaps its surroundings.
            Box(Modifier.fillMaxWidth().height(146.dp), contentAlignment = Alignment.TopCenter) {
                // The living spark: calm once settled, alert otherwise.
                val sparkMood = when {
                    // calm is checked first, so a calm screen shows the calm mood even when
                    // stopped is also true.
                    calm -> Mood.CALM
                    stopped -> Mood.ALERT
                    else -> Mood.ALERT
                }
                // Motion is reduced if either the composition-local flag is set or
                // rememberReducedMotion reports true.
                val reduced = LocalStill.current || rememberReducedMotion()
                LivingLight(
                    mood = sparkMood,
                    modifier = Modifier.offset(y = (-8).dp).requiredSize(190.dp),
                    dark = p.dark, reducedMotion = reduced,
                )
            }

            // Status line: payment stopped, or awaiting approval.
            Text(
                stringResource(if (stopped) R.string.ui_stopped_pay else R.string.ui_needs_yes),
                style = mona(17f, weight = 600).copy(color = p.amberInk2),
            )
            // The amount in the large display face with tabular figures.
            Text(
                amount ?: "",
                style = mona(46f, 660, 108, -0.025f, 1.2f).copy(
                    color = p.amberInk, fontFeatureSettings = "tnum",
                ),
            )
            // The recipient is passed as a format argument, so the string resource decides where
            // the name appears in the sentence.
            Text(
                stringResource(R.string.ui_to, who),
                style = mona(17f).copy(color = p.amberInk),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 2.dp),
            )

            // Facts: one card with hairline dividers between the rows.
            Column(
                Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(p.amberCard)
                    .border(1.dp, p.amberLine, RoundedCornerShape(22.dp))
                    .padding(horizontal = 16.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                // When stopped, the first two labels change to ask where the data would go and why
                // it was stopped; the third label stays the same in both states.
                Fact(stringResource(if (stopped) R.string.ui_where_would else R.string.money_for), whatData)
                // Each divider is 1dp tall and spans the card width inside its 16dp horizontal
                // padding, so it lines up with the row text.
                Box(Modifier.fillMaxWidth().height(1.dp).background(p.amberLine))
                Fact(stringResource(if (stopped) R.string.ui_why_stopped else R.string.money_why), why)
                Box(Modifier.fillMaxWidth().height(1.dp).background(p.amberLine))
                Fact(stringResource(R.string.ui_what_happens), consequence)
            }

            // Optional note line, centred.
            if (note != null) {
                // The note appears only when it is non-null; an empty string still renders and
                // takes its 14dp top padding.
                Text(
                    note,
                    style = mona(15.5f).copy(color = p.amberInk),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }

            // The spacer gives at least 20dp between the content and the buttons.
            Spacer(Modifier.height(20.dp).weight(1f))

            // calm overrides stopped for the button area too: stopped alone keeps both action
            // buttons and only swaps their labels.
            if (!calm) {
                // Warm deny button: «not now», or «don't pay» when the payment was stopped.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 54.dp)
                        .press(contentDescription = stringResource(R.string.ui_dont_pay), onClick = onNotNow)
                        .clip(CircleShape)
                        .background(p.warmBtn),
                    contentAlignment = Alignment.Center,
                ) { Text(stringResource(if (stopped) R.string.ui_dont_pay else R.string.ui_not_now), style = mona(17f, weight = 600).copy(color = p.warmBtnInk)) }
                // The 10dp gap separates the deny button from the pay button beneath it.
                Spacer(Modifier.height(10.dp))
                // Pay button as a glass secondary below the deny button.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .press(contentDescription = stringResource(R.string.ui_pay_anyway), onClick = onPay)
                        .glass(p, CircleShape, p.amberGlass, p.amberGlassLine),
                    contentAlignment = Alignment.Center,
                ) { Text(stringResource(if (stopped) R.string.ui_pay_anyway else R.string.money_pay_fingerprint), style = mona(16f, weight = 600).copy(color = p.amberInk)) }
            } else {
                // Once calm, only a close button remains.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 54.dp)
                        .press(contentDescription = stringResource(R.string.close), onClick = onClose)
                        .clip(CircleShape)
                        .background(p.warmBtn),
                    contentAlignment = Alignment.Center,
                ) { Text(stringResource(R.string.close), style = mona(17f, weight = 600).copy(color = p.warmBtnInk)) }
            }
        }
    }
}

/** One fact row: a 14sp label in amberInk2 and a 15.5sp value in amberInk. */
@Composable
private fun Fact(label: String, value: String) {
    // Fact reads the palette itself, so the rows follow the same LocalPalette as the parent screen
    // without needing a colour parameter.
    val p = LocalPalette.current
    // The 11dp vertical padding on every row, added to the card's own 2dp, sets the spacing around
    // the dividers between rows.
    Column(Modifier.fillMaxWidth().padding(vertical = 11.dp)) {
        Text(label, style = mona(14f).copy(color = p.amberInk2))
        // The value uses a 1.45 line height so wrapped multi-line values stay readable, and the
        // 1dp top padding separates it slightly from the label.
        Text(value, style = mona(15.5f, line = 1.45f).copy(color = p.amberInk), modifier = Modifier.padding(top = 1.dp))
    }
}
