/*
 * Compose building blocks for a chat assistant screen: a glass surface, press feedback, a painted
 * backdrop, vector glyphs, chat bubbles, quick replies, attachment previews and the message bar.
 * Colours come from a Palette, passed in or read from LocalPalette. Buttons and chips chain press
 * before glass, so the whole surface scales while pressed. GlyphIcon fills a file-level cache of
 * parsed paths that every icon shares. ChatBar holds no state of its own: it picks what to show
 * from the picking, attachment and draft values it is given, and passes every action back through
 * its callbacks.
 */
package app.being.assistant.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.being.assistant.domain.Attachment

//  Parsed glyph paths, built once per glyph on first draw.
private val parsed = HashMap<Glyph, Path>()

/** A glass surface: translucent fill with a soft glow at the top centre, a 1dp border,
 *  and a hairline inner highlight along the top edge and shadow along the bottom edge. */
fun Modifier.glass(p: Palette, shape: Shape = RoundedCornerShape(22.dp), tint: Color? = null, line: Color? = null): Modifier =
    this
        .clip(shape)
        .background(tint ?: p.glass)
        .drawBehind {
            // The glow is centred on the top edge and fades out over 60dp, so only a soft patch
            // near the top shows. The shape was clipped first, so the glow stays inside it.
            // Because it follows background in the chain, it paints over the fill.
            drawRect(
                Brush.radialGradient(
                    listOf(p.glassHi, Color.Transparent),
                    center = Offset(size.width / 2f, 0f), radius = 60.dp.toPx(),
                ),
            )
        }
        .border(1.dp, line ?: p.glassLine, shape)
        // Inner hairline highlight top / shadow bottom, drawn as faint inset.
        .border(
            1.dp,
            Brush.verticalGradient(
                0f to p.innerHi, .18f to Color.Transparent,
                .82f to Color.Transparent, 1f to p.innerLo,
            ),
            shape,
        )

/** Press feedback: a brief scale-down while pressed, a button-role click, and an
 *  optional [contentDescription] announced as the content description. */
@Composable
fun Modifier.press(
    contentDescription: String? = null,
    scale: Float = .96f,
    onClick: () -> Unit,
): Modifier {
    // The source is remembered so the pressed state survives recomposition. The same source is
    // given to clickable, so its presses drive collectIsPressedAsState.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // With indication = null there is no ripple, so the scale is the only visual feedback.
    // Modifiers chained after press sit inside this graphics layer and shrink with it, but layout
    // size is unchanged. At the default .96, a 48dp button draws at about 46dp.
    return this
        .graphicsLayer { scaleX = if (pressed) scale else 1f; scaleY = if (pressed) scale else 1f }
        .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = onClick)
        .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier)
}

/** A solid `bg` canvas with a sky glow stretched across the top (warm or cool) and a
 *  fainter desk glow in the middle. */
@Composable
fun Backdrop(p: Palette, modifier: Modifier = Modifier, warm: Boolean = false) {
    Canvas(modifier.fillMaxSize()) {
        drawRect(p.bg)
        val w = size.width; val h = size.height
        val sky = if (warm) p.skyWarm else p.skyCool
        val cx = w / 2f
        //  The circle is squashed vertically so the glow spans the width but stays near the top.
        scale(1f, .95f * h / (w * 1.5f), pivot = Offset(cx, 0f)) {
            val r = w * .75f
            drawCircle(
                Brush.radialGradient(listOf(sky, Color.Transparent), center = Offset(cx, 0f), radius = r),
                radius = r, center = Offset(cx, 0f),
            )
        }
        val cy = h / 2f
        // The vertical radius works out to .4w × 1.5h / (.8w) = .75h. Centred at mid-height, the
        // glow runs past the top and bottom edges, while it spans 80% of the width. Its alpha is
        // cut to 60% of deskCool.
        scale(1f, h * 1.5f / (.8f * w), pivot = Offset(cx, cy)) {
            val r = w * .4f
            drawCircle(
                Brush.radialGradient(
                    listOf(p.deskCool.copy(alpha = p.deskCool.alpha * .6f), Color.Transparent),
                    center = Offset(cx, cy), radius = r,
                ),
                radius = r, center = Offset(cx, cy),
            )
        }
    }
}

/** The app's background; [busy] switches the sky glow to its warm tone. */
@Composable
fun Atmosphere(p: Palette, modifier: Modifier = Modifier, busy: Boolean = false) {
    // busy is passed straight through as the warm flag.
    Backdrop(p, modifier, busy)
}

/** Draws a [Glyph] from its 24-unit path, filled or stroked with round caps and joins. */
@Composable
fun GlyphIcon(g: Glyph, tint: Color, size: Dp = 20.dp, stroke: Dp = 1.7.dp) {
    Canvas(Modifier.size(size)) {
        // Glyph paths use 24-unit coordinates. At density 2, a 20dp icon is 40px, so s ≈ 1.667.
        val s = this.size.width / 24f
        // The cache is keyed by glyph alone and holds unit-space paths, so one parsed path serves
        // every size and tint. Entries are only added.
        val path = parsed.getOrPut(g) { PathParser().parsePathString(g.d).toPath() }
        scale(s, s, pivot = Offset.Zero) {
            if (g.fill) {
                drawPath(path, tint)
            } else {
                // The scale also widens strokes, so the width is divided by s first. For example,
                // 1.7dp = 3.4px becomes ≈ 2.04 units, which is drawn back at 3.4px.
                drawPath(path, tint, style = Stroke(width = stroke.toPx() / s, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

/** A round glass button with a glyph and an optional warning dot in the top-end corner. */
@Composable
fun RoundGlass(g: Glyph, label: String, modifier: Modifier = Modifier, dot: Boolean = false, onClick: () -> Unit) {
    val p = LocalPalette.current
    // size comes first, so the touch target is a full 48dp. press comes before glass, so the glass
    // circle shrinks with the press.
    Box(
        modifier.size(48.dp).press(label, .94f, onClick).glass(p, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        GlyphIcon(g, p.ink, 20.dp, 1.8.dp)
        // The outer 11dp circle is filled with bg. The 2dp padding leaves a 7dp warnFill dot
        // inside a bg ring, which separates it from the glass. The dot is inset 10dp from the
        // top-end corner.
        if (dot) {
            Box(
                Modifier.align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp)
                    .size(11.dp)
                    .clip(CircleShape)
                    .background(p.bg)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(p.warnFill),
            )
        }
    }
}

/** A chat bubble; [mine] picks the user's colours and the tail corner on the right. */
@Composable
fun Bubble(mine: Boolean = false, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val p = LocalPalette.current
    // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart. The 8dp tail is therefore
    // bottom-end for the user and bottom-start otherwise.
    val shape = if (mine) {
        RoundedCornerShape(22.dp, 22.dp, 8.dp, 22.dp)
    } else {
        RoundedCornerShape(22.dp, 22.dp, 22.dp, 8.dp)
    }
    // Clipping before background keeps the fill inside the rounded shape. Only the other side's
    // bubble gets a border. Width is capped at 520dp on wide screens.
    Box(
        modifier
            .widthIn(max = 520.dp)
            .clip(shape)
            .background(if (mine) p.me else p.bubble)
            .then(if (mine) Modifier else Modifier.border(1.dp, p.bubbleLine, shape))
            .padding(start = 15.dp, top = 11.dp, end = 15.dp, bottom = 12.dp),
    ) {
        content()
    }
}

/** Body text style in the given colour, weight and size. */
fun body(color: Color, weight: Int = 430, size: Float = 16f): TextStyle =
    mona(size, weight, line = 1.45f).copy(color = color)

/**
 * Messages from the other side sit at the start. The 40dp end padding keeps long bubbles off the
 * far edge.
 */
@Composable
fun BeingBubble(text: String, label: String? = null, time: String = "") {
    Row(Modifier.fillMaxWidth().padding(end = 40.dp)) {
        Column {
            // A given label shows as the "name · time" caption above the bubble.
            label?.let { SenderLabel(it, time) }
            Bubble {
                Text(text, style = body(LocalPalette.current.ink))
            }
        }
    }
}

/**
 * The user's messages are pushed to the end, with 64dp kept free at the start.
 */
@Composable
fun YouBubble(text: String) {
    Row(Modifier.fillMaxWidth().padding(start = 64.dp), horizontalArrangement = Arrangement.End) {
        Bubble(true) {
            Text(text, style = body(LocalPalette.current.meInk))
        }
    }
}

/** Two quick-reply buttons aligned to the end: a glass "no" and a filled "yes". */
@Composable
fun Replies(no: String, yes: String, onNo: () -> Unit, onYes: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // press wraps sizeIn, so the minimum 96×48dp size and the padding all scale on press. The
        // "no" button is glass; the "yes" button below is filled with me.
        Box(
            Modifier.press(no, onClick = onNo)
                .sizeIn(minWidth = 96.dp, minHeight = 48.dp)
                .glass(p, CircleShape)
                .padding(horizontal = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(no, style = body(p.ink, 600))
        }
        Box(
            Modifier.press(yes, onClick = onYes)
                .sizeIn(minWidth = 96.dp, minHeight = 48.dp)
                .clip(CircleShape)
                .background(p.me)
                .padding(horizontal = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(yes, style = body(p.meInk, 600))
        }
    }
}

/** An attachment: a large image when [large] and a thumbnail exists, otherwise a compact
 *  row with a thumbnail or type glyph, the name and a detail line. */
@Composable
fun AttachmentPreview(a: Attachment, ink: Color, ink2: Color, fill: Color, large: Boolean, modifier: Modifier = Modifier) {
    // large only takes effect when a thumbnail exists. A large request without a thumbnail falls
    // through to the compact row.
    if (large && a.thumb != null) {
        Column(modifier) {
            Image(
                a.thumb,
                a.name,
                Modifier.widthIn(max = 236.dp).heightIn(max = 236.dp).clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        // Returning early keeps the compact row from also being drawn.
        return
    }
    Row(
        modifier.clip(RoundedCornerShape(14.dp)).background(fill).padding(10.dp, 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(fill),
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail has no content description, because the name is shown as text beside
            // it. In large mode, the name is the image's description.
            if (a.thumb != null) {
                Image(a.thumb, null, Modifier.size(40.dp), contentScale = ContentScale.Crop)
            } else {
                // Without a thumbnail, isImage chooses between the photo and document glyphs.
                GlyphIcon(if (a.isImage) Glyph.PHOTO else Glyph.DOC, ink2, 22.dp)
            }
        }
        Column(Modifier.padding(start = 10.dp).widthIn(max = 220.dp)) {
            // Name and detail are held to one line within the 220dp column.
            Text(a.name, maxLines = 1, style = body(ink, 580, 15f))
            Text(a.detail, maxLines = 1, style = body(ink2, 430, 14f))
        }
    }
}

/** The message bar: an optional note, the photo/file picker or suggestion chips, the
 *  attached file, and the input row with attach, text field and speak/call or send. */
@Composable
fun ChatBar(
    name: String,
    draft: String,
    onDraft: (String) -> Unit,
    chips: List<String>,
    attachment: Attachment?,
    picking: Boolean,
    note: String?,
    onAttach: () -> Unit,
    onPhotos: () -> Unit,
    onFiles: () -> Unit,
    onDropAttachment: () -> Unit,
    onSpeak: () -> Unit,
    onCall: () -> Unit,
    onSend: (String) -> Unit,
    labels: BarLabels,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    // A draft of only spaces with no attachment gives false, so the mic and call buttons show. An
    // attachment with an empty draft gives true.
    val canSend = draft.isNotBlank() || attachment != null
    Column(modifier.fillMaxWidth()) {
        if (note != null) {
            Text(
                note,
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                textAlign = TextAlign.Center,
                style = body(p.ink3, 430, 14f),
            )
        }
        // The picker takes precedence. Chips appear only when not picking and nothing is attached;
        // with an attachment, neither row shows.
        if (picking) {
            Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((g, label, action) in listOf(
                    Triple(Glyph.PHOTO, labels.photos, onPhotos),
                    Triple(Glyph.DOC, labels.files, onFiles),
                )) {
                    Row(
                        Modifier.press(label, onClick = action)
                            .heightIn(min = 48.dp)
                            .glass(p, CircleShape)
                            .padding(horizontal = 18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GlyphIcon(g, p.ink2, 19.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(label, style = body(p.ink, 560, 15f))
                    }
                }
            }
        } else if (attachment == null) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip sends its own text straight through onSend, leaving the draft untouched.
                for (chip in chips) {
                    Box(
                        Modifier.press(chip, onClick = { onSend(chip) })
                            .heightIn(min = 48.dp)
                            .glass(p, CircleShape)
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(chip, maxLines = 1, style = mona(14.5f, 540).copy(color = p.ink))
                    }
                }
            }
        }
        Column(Modifier.fillMaxWidth().glass(p, RoundedCornerShape(28.dp)).padding(5.dp)) {
            if (attachment != null) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 0.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // fill = false lets the preview shrink on a narrow bar without stretching. The
                    // weighted Spacer pushes the close button to the end.
                    AttachmentPreview(attachment, p.ink, p.ink2, p.inset, false, Modifier.weight(1f, fill = false))
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier.size(48.dp).press(labels.remove, .92f, onDropAttachment),
                        contentAlignment = Alignment.Center,
                    ) {
                        GlyphIcon(Glyph.CLOSE, p.ink2, 18.dp)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(48.dp).press(labels.attach, .92f, onAttach),
                    contentAlignment = Alignment.Center,
                ) {
                    GlyphIcon(Glyph.PLUS, p.ink2, 22.dp)
                }
                Box(Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 12.dp)) {
                    // The hint shows only for an empty draft, so typing a single space hides it
                    // even though sending stays off.
                    if (draft.isEmpty()) {
                        Text(labels.hint(name), style = body(p.ink3))
                    }
                    // The field is controlled: it shows only what the caller feeds back as draft.
                    // take(2000) caps input, so pasting 2,500 characters hands on only the first
                    // 2,000. The IME send action checks canSend because the keyboard key is always
                    // present. The draft is passed on untrimmed.
                    BasicTextField(
                        value = draft,
                        onValueChange = { onDraft(it.take(2000)) },
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = labels.field },
                        textStyle = body(p.ink),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { if (canSend) onSend(draft) }),
                        maxLines = 4,
                        cursorBrush = SolidColor(p.cool),
                    )
                }
                // When nothing can be sent, the mic and call buttons replace the send button. The
                // send button needs no guard, since it appears only when canSend is true.
                if (!canSend) {
                    Box(
                        Modifier.size(48.dp).press(labels.speak, .92f, onSpeak),
                        contentAlignment = Alignment.Center,
                    ) {
                        GlyphIcon(Glyph.MIC, p.ink2, 22.dp)
                    }
                    Box(
                        Modifier.size(48.dp).press(labels.call, .92f, onCall).clip(CircleShape).background(p.hover2),
                        contentAlignment = Alignment.Center,
                    ) {
                        GlyphIcon(Glyph.PHONE, p.ink, 19.dp)
                    }
                } else {
                    Box(
                        Modifier.size(48.dp).press(labels.send, .92f) { onSend(draft) }.clip(CircleShape).background(p.me),
                        contentAlignment = Alignment.Center,
                    ) {
                        GlyphIcon(Glyph.UP, p.meInk, 20.dp, 2.dp)
                    }
                }
            }
        }
    }
}
