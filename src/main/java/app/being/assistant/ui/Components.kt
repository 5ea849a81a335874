/*
 * Shared Compose pieces for the chat screen: a pill chip, a typed-input box with its round send
 * button, a status dot, a completed tick and a sender caption, plus a helper that finds the
 * hosting Activity from a Context. Every composable reads its colours from LocalPalette.current.
 * TypeBox owns the draft text and hands one send lambda to both the keyboard Send action and
 * SendButton. Whichever path fires, the text is checked, trimmed, delivered and cleared the same
 * way.
 */
package app.being.assistant.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.being.assistant.R

/**
 * The two shapes mirror each other: each has one 6dp top corner (top-left here, top-right in
 * YouShape) and 22dp on the other three corners.
 */
private val BeingShape = RoundedCornerShape(topStart = 6.dp, topEnd = 22.dp, bottomEnd = 22.dp, bottomStart = 22.dp)
private val YouShape = RoundedCornerShape(topStart = 22.dp, topEnd = 6.dp, bottomEnd = 22.dp, bottomStart = 22.dp)

/** A small glass-pill button. */
@Composable
fun GlassChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    tint: Color? = null,
) {
    val p = LocalPalette.current
    // The 50 is a percentage, so the corners take half the height and the ends become fully round.
    val shape = RoundedCornerShape(50)
    // The selected style builds its own clipped coolTint fill with a 60% alpha cool border. The tint
    // argument only reaches the glass branch.
    val bg =
        if (selected) {
            Modifier
                .clip(shape)
                .background(p.coolTint)
                .border(1.dp, p.cool.copy(alpha = 0.6f), shape)
        } else {
            Modifier.glass(p, shape, tint)
        }
    Box(
        modifier =
            modifier
                .heightIn(min = 44.dp)
                .then(bg)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = p.ink,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 14.sp),
        )
    }
}

/**
 * A full pill button: glass by default, the `me` fill when [primary], or its own [fill] colour
 * (a solid fill takes the ground's colour for its ink, a faint one keeps the normal ink).
 */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    fill: Color? = null,
    enabled: Boolean = true,
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(50)
    val bg =
        when {
            fill != null -> Modifier.clip(shape).background(fill)
            primary -> Modifier.clip(shape).background(p.me)
            else -> Modifier.glass(p, shape)
        }
    val ink =
        when {
            fill != null -> if (fill.alpha > 0.5f) p.bg else p.ink
            primary -> p.meInk
            else -> p.ink
        }
    Box(
        modifier =
            modifier
                .heightIn(min = 52.dp)
                .then(bg)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 22.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) ink else ink.copy(alpha = 0.45f),
            maxLines = 2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** The glass type box for typed input. */
@Composable
fun TypeBox(
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = stringResource(R.string.type_here),
) {
    val p = LocalPalette.current
    var text by remember { mutableStateOf("") }
    // The blank check ignores whitespace-only drafts, and the text is cleared only after onSend
    // returns. For example, a draft of "  hi " delivers "hi".
    val send = {
        if (text.isNotBlank()) {
            onSend(text.trim())
            text = ""
        }
    }
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .glass(p, RoundedCornerShape(28.dp))
                .padding(start = 18.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f).padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
            // The placeholder is overlaid in the same Box only while the text is truly empty, so
            // typing just spaces hides it.
            if (text.isEmpty()) {
                Text(placeholder, color = p.ink3, style = MaterialTheme.typography.bodyLarge)
            }
            BasicTextField(
                // Cap pathological / pasted-megablob input at the UI edge.
                value = text,
                onValueChange = { text = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = p.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                maxLines = 4,
                cursorBrush = SolidColor(p.cool),
            )
        }
        // The enabled flag uses the same isNotBlank test as send. The keyboard Send action has no
        // such gate, so send repeats the check itself.
        SendButton(enabled = text.isNotBlank(), onClick = send)
    }
}

@Composable
fun SendButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val sendLabel = stringResource(R.string.send)
    Box(
        modifier =
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (enabled) p.moon else p.glassHi)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = sendLabel },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(18.dp)) {
            // Points are fractions of the width and used on both axes, which relies on the square
            // canvas. On an 18px canvas, the stem runs from y 15.48 up to y 2.88.
            val w = size.width
            val arrow =
                Path().apply {
                    moveTo(w * 0.5f, w * 0.86f)
                    lineTo(w * 0.5f, w * 0.16f)
                    // The moveTo starts a separate subpath, so the chevron is stroked apart from
                    // the stem and not joined to it.
                    moveTo(w * 0.20f, w * 0.44f)
                    lineTo(w * 0.50f, w * 0.14f)
                    lineTo(w * 0.80f, w * 0.44f)
                }
            val ink = if (enabled) p.moonInk else p.ink3
            // The stroke width scales with the canvas at 12% of its width, and round caps and
            // joins soften the ends.
            drawPath(arrow, ink, style = Stroke(width = w * 0.12f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/** A small round status dot. */
@Composable
fun Dot(
    color: Color,
    size: Int = 8,
) {
    // The size is taken in dp, so the default 8 gives an 8dp circle.
    Box(Modifier.size(size.dp).clip(CircleShape).background(color))
}

/** The "completed" calm tick. */
@Composable
fun DoneMark(color: Color) {
    Canvas(Modifier.size(22.dp)) {
        // Without a radius, drawCircle fills the canvas with a centred disc, here drawn at 18%
        // alpha behind the tick.
        drawCircle(color.copy(alpha = 0.18f))
        val w = size.width
        val tick =
            Path().apply {
                moveTo(w * 0.28f, w * 0.52f)
                lineTo(w * 0.44f, w * 0.67f)
                lineTo(w * 0.73f, w * 0.36f)
            }
        drawPath(tick, color, style = Stroke(width = w * 0.1f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** The small "name · time" line. */
@Composable
fun SenderLabel(
    name: String,
    time: String,
) {
    val p = LocalPalette.current
    // Only an empty time drops the separator, so a time of " " still produces "name ·  ".
    val line = if (time.isEmpty()) name else "$name · $time"
    Text(
        line,
        color = p.ink3,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 6.dp, bottom = 4.dp),
    )
}

/** Walks the ContextWrapper chain to the hosting Activity, or null if there is none. */
fun Context.findActivity(): Activity? {
    var c = this
    // Activity is itself a ContextWrapper, so it is caught inside the loop. The walk ends with
    // null once a base context is not a wrapper.
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}
