/*
 * Draws an animated ring of light whose look follows a Mood, fitted into whatever bounds the
 * Composable gets. LivingLight keeps one PresenceSim, sets its mood and, unless motion is reduced,
 * advances it on every frame, writing each frame time into a tick state. The Canvas reads that
 * tick so it redraws each frame, then calls drawPresence. drawPresence maps a fixed 600×600 work
 * space onto the real bounds and hands off to paint. paint draws, from back to front, a backdrop
 * wash, filaments, the rim, a shaded sphere, and a lean glow, all from the sim's current values
 * and time.
 */
package app.being.presence

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import kotlin.math.*

/**
 * THE LIVING LIGHT — the being's face, a Composable that scales to ANY size.
 *
 * The 600×600 drawing is fit into the Composable's actual bounds. Its mood is
 * driven explicitly from state.
 */
@Composable
fun LivingLight(
    mood: Mood,
    modifier: Modifier = Modifier,
    dark: Boolean = true,
    /** Icon scale: thicker strokes, fewer filaments. */
    compact: Boolean = false,
    /** Freeze to a single static frame at time 0 (reduced motion). */
    reducedMotion: Boolean = rememberReducedMotion(),
) {
    // Remembered so the same sim, with its simT and current values, survives recomposition and
    // mood changes.
    val sim = remember { PresenceSim() }
    val frameTick = remember { mutableLongStateOf(0L) }

    // Restart the loop whenever the mood or the motion preference changes.
    LaunchedEffect(mood, reducedMotion) {
        // Assigned before either branch so a reduced-motion snap also uses the new mood.
        sim.mood = mood
        if (reducedMotion) {
            sim.snapToTargets()          // jump straight to the target values
            // The Canvas is keyed to this tick, so bumping it is the only thing that forces the
            // single static frame to draw.
            frameTick.longValue += 1L    // trigger one redraw
            return@LaunchedEffect        // no frame loop
        }
        // The epoch is backdated by the sim's current time so the clock continues rather than
        // restarting at zero. For example, with simT at 3.0 s and a first frame at 10e9 ns, epoch
        // is 7e9, and a frame at 10.016e9 ns advances to 3.016 s.
        val epoch = withFrameNanos { it } - (sim.simT * 1e9).toLong()
        // This loop runs until the effect is cancelled by a change of mood or reducedMotion, or by
        // leaving composition.
        while (true) withFrameNanos { now ->
            sim.advanceTo((now - epoch) / 1e9)
            frameTick.longValue = now    // Compose invalidates the canvas
        }
    }

    // The tick must be read inside the draw lambda; that read is what invalidates the canvas on
    // each new frame value.
    Canvas(modifier) {
        // Reading the tick ties each redraw to the frame loop.
        if (frameTick.longValue < 0) return@Canvas
        // Under reduced motion the time passed is 0, so every time-driven wave is frozen at its
        // phase-zero shape.
        drawPresence(sim.cur, if (reducedMotion) 0.0 else sim.simT, dark, compact, reducedMotion)
    }
}

/** Reduced-motion read with fallback to ANIMATIONS ON when the setting can't be read. */
@Composable
fun rememberReducedMotion(): Boolean {
    val ctx = LocalContext.current
    // The value is cached per Context, so a change to the system setting is not picked up while
    // the same context stays in use.
    return remember(ctx) {
        try {
            // Animator duration scale 0 means animations are turned off; if the key is absent, the
            // default of 1f reads as motion on.
            Settings.Global.getFloat(
                ctx.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            ) == 0f
        } catch (_: Throwable) {
            false
        }
    }
}

// ── the paint ──────────────────────────────────────────────────────────────────────

/** Work space: a W×W square with its centre at C; the ring has radius R. */
private const val C = 300f
/**
 * Ring radius in work-space units; filament roots, the rim and the sphere are all sized from it.
 */
private const val R = 136f
private const val TAU = 2.0 * PI
private const val W = 600f

/**
 * The Stroke objects are shared across frames rather than created on each draw.
 */
private val RIM_DARK = Stroke(2.6f)
private val RIM_LIGHT = Stroke(2.0f)
private val LIMB = Stroke(2.0f)

/** Widening halo strokes around the dark rim, with their alphas. */
private val GLOW_STROKES = arrayOf(Stroke(9f), Stroke(18f), Stroke(32f))
/**
 * Paired by index with GLOW_STROKES, so both arrays must stay the same length.
 */
private val GLOW_ALPHA = floatArrayOf(0.22f, 0.1f, 0.045f)

fun DrawScope.drawPresence(
    c: PresenceSim.Values,
    time: Double,
    dark: Boolean,
    compact: Boolean,
    still: Boolean,
) {
    // Fit-contain the 600×600 work space into the actual bounds, centered.
    val scale = min(size.width, size.height) / W
    // Centring example: bounds of 300×200 give a scale of 200/600 ≈ 0.333, dx = (300 − 200)/2 = 50
    // and dy = 0.
    val dx = (size.width - W * scale) / 2f
    val dy = (size.height - W * scale) / 2f
    withTransform({ translate(dx, dy); scale(scale, scale, Offset.Zero) }) {
        paint(this, c, time, dark, compact, still)
    }
}

private fun paint(
    s: DrawScope,
    c: PresenceSim.Values,
    t: Double,
    dark: Boolean,
    compact: Boolean,
    still: Boolean,
) {
    // Breath runs from 0 to 1 over a 5.6 s cycle, and is held at its midpoint when motion is
    // frozen.
    val breath = if (still) 0.5f else ((sin(TAU * t / 5.6) * 0.5 + 0.5)).toFloat()
    // Alive maps dim 0 to 1 and dim 1 to 0.06, so even a fully dimmed face keeps a faint trace.
    val alive = 1f - c.dim * 0.94f

    // Lean: how far the attention has left the crown, and which way (unit-clipped).
    val leanM = min(1f, hypot(c.leanX, c.leanY))
    // The lean angle is measured in screen space, where y points down, so a negative leanY points
    // up.
    val lean = atan2(c.leanY, c.leanX)

    // Base hue, shifted by the ask.
    val h0 = 232f - c.ask * 14f
    // The blob's own center tracks the lean; everything reads off it.
    val ocx = c.leanX * 7f
    // A lean of up to 1 moves the whole body up to 7 units per axis.
    val ocy = c.leanY * 7f

    val face = (0.22f * breath + 0.5f + c.energy * 0.45f + c.listen * 0.35f + c.flare * 0.5f) * alive

    val center = Offset(C, C)
    val area = Size(W, W)
    // The alert glow sits up and to the right of the ring.
    val alertAng = -0.55f
    // An angle of −0.55 rad at 1.05R gives about (421.7, 225.4): right of and above the centre,
    // because screen y grows downward.
    val alertAt = Offset(cos(alertAng) * R * 1.05f + C, sin(alertAng) * R * 1.05f + C)

    // ── BACKDROP: a soft wash behind the ring, plus the alert glow ──
    if (dark) {
        s.drawRect(
            Brush.radialGradient(
                0f to hsl(h0, 0.7f, 0.72f, face * 0.2f),
                0.37209302f to hsl(h0, 0.7f, 0.72f, face * 0.2f),
                0.65465117f to hsl(h0 + 12f, 0.6f, 0.6f, face * 0.07f),
                1f to hsl(h0, 0.6f, 0.5f, 0f),
                center = center,
                radius = 292.40002f,
            ),
            size = area,
        )
        if (c.alert > 0.01f) {
            // Pulse swings between 0.5 and 1.0, with a period of about 3.7 s.
            val pulse = if (still) 1f else (sin(t * 1.7) * 0.25 + 0.75).toFloat()
            s.drawRect(
                Brush.radialGradient(
                    0f to hsl(26f, 0.95f, 0.62f, c.alert * 0.3f * pulse * alive),
                    1f to hsl(26f, 0.95f, 0.55f, 0f),
                    center = alertAt,
                    radius = 204f,
                ),
                size = area,
            )
        }
    } else {
        s.drawRect(
            Brush.radialGradient(
                0f to rgba(24, 26, 44, 0.26f - 0.04f * breath),
                0.5f to rgba(40, 44, 80, 0.07f),
                1f to rgba(40, 44, 80, 0f),
                center = Offset(314f, 320f),
                radius = 312.8f,
            ),
            size = area,
        )
        if (c.alert > 0.01f) {
            s.drawRect(
                Brush.radialGradient(
                    0f to hsl(24f, 0.9f, 0.55f, c.alert * 0.22f * alive),
                    1f to hsl(24f, 0.9f, 0.55f, 0f),
                    center = alertAt,
                    radius = 190.4f,
                ),
                size = area,
            )
        }
    }

    // ── THE FILAMENTS: strands reaching out from the rim ──
    val filaments = if (compact) 96 else 168
    // Slow rotation of the whole crown, and a faster sweeping highlight
    val rot = 0.035 * t
    val sweepAng = 2.1 * t
    val sw = if (compact) 2.2f else 1f
    // Additive light in dark mode, plain paint in light mode
    val blend = if (dark) BlendMode.Plus else BlendMode.SrcOver
    // Filaments never leave the work space, however far the center leans.
    val maxReach = 156.0 - abs(ocx) - abs(ocy)

    // maxReach keeps tips in bounds. The tip radius is at most R + 156 − |ocx| − |ocy| = 292 minus
    // the offset, and the centre moves by at most that same offset, so tips stay within 8..592.
    for (i in 0 until filaments) {
        val fi = i.toDouble()
        // Angles are evenly spaced around the ring, and the whole set turns slowly with rot.
        val ang = fi / filaments * TAU + rot

        // Layered waves give each filament its own length and brightness.
        val wave = (sin(ang * 3 + 0.62 * t) * 0.5 + sin(7 * ang - 1.05 * t + 1.3) * 0.3 +
            sin(13 * ang + t * 1.7 + 0.7 * fi) * 0.2) * 0.5 + 0.5
        val spark = sin(5 * ang + 3.1 * t + fi) * 0.5 + 0.5
        val sweep = if (still) {
            0.0
        } else {
            // angDist is the forward gap from this filament to the sweep head. Filaments just
            // behind the head get a gap near 0 and glow brightest, while those just ahead get a
            // gap near TAU, giving exp(−10.7), which is about 0. This produces a trailing comet
            // tail.
            c.energy * exp(-angDist(sweepAng, ang) * 1.7) +
                alive * 0.3 * (1 - c.energy) * exp(-angDist(0.45 * t, ang) * 2.2)
        }
        // Filaments facing the lean, and those facing the alert, stand out.
        val toward = max(0.0, cos(ang - lean)) * leanM
        // Cubing the cosine narrows the warm tint to the filaments pointing closely at the alert
        // glow.
        val alertLit = c.alert * max(0.0, cos(ang - alertAng)).pow(3)

        val base = 0.32 * wave * (breath * 0.35 + 0.65) + 0.15 + c.energy * 0.32 * spark * 0.6
        val sweepLen = sweep * 0.55
        // Length is a fraction of R built from the wave, the sweep, the lean (boosted by
        // listening) and flare sparkle.
        val reach = R * (base + sweepLen + 0.34 * toward * (c.listen + 0.5) + c.flare * 0.25 * spark)
        val len = min(reach * alive, maxReach).toFloat()
        val a = (alive * (wave * 0.24 + 0.13 + sweepLen + toward * 0.2 + 0.15 * alertLit)).toFloat()

        var hue = h0 + sin(2 * ang + t * 0.2) * 20.0
        // The blend target is 386 rather than 26 so the interpolation from about 232 moves upward.
        // hsl wraps 386 to 26, the alert glow's own hue.
        if (alertLit > 0.05) {
            // Blend toward the alert's warm hue.
            hue = hue * (1 - alertLit) + alertLit * 386.0
        }
        val hueF = hue.toFloat()

        val cosA = cos(ang).toFloat()
        val sinA = sin(ang).toFloat()
        val ox = ocx + C
        val oy = ocy + C
        // Roots start at 0.985R, just inside the rim, so the sphere drawn later covers where they
        // begin.
        val root = Offset(cosA * R * 0.985f + ox, sinA * R * 0.985f + oy)
        val outer = len + R
        val tip = Offset(cosA * outer + ox, outer * sinA + oy)
        val inner = len * 0.45f + R
        // The core point sits 45% of the way out; it ends the brighter, thinner inner stroke,
        // while the wider, fainter stroke runs out to the tip.
        val core = Offset(ox + cosA * inner, oy + sinA * inner)

        if (dark) {
            // Plus blending makes overlapping strands add up to brighter light on the dark
            // backdrop.
            s.drawLine(hsl(hueF, 0.8f, 0.7f, a * 0.45f), root, tip, sw * 3.4f, StrokeCap.Round, blendMode = blend)
            s.drawLine(hsl(hueF, 0.9f, 0.86f, a), root, core, sw * 1.4f, StrokeCap.Round, blendMode = blend)
        } else {
            s.drawLine(hsl(hueF, 0.6f, 0.48f, a * 0.55f), root, tip, sw * 3f, StrokeCap.Round, blendMode = blend)
            s.drawLine(hsl(hueF, 0.7f, 0.36f, a), root, core, sw * 1.3f, StrokeCap.Round, blendMode = blend)
        }
    }

    // ── THE OUTER RIM: an identity membrane / capsule at the edge ──
    val cx = ocx + C
    // The rim and sphere follow the leaned centre, unlike the backdrop, which stays at C.
    val cy = ocy + C
    val mid = Offset(cx, cy)
    if (dark) {
        val rimGlow = alive * 0.9f * (c.energy * 0.3f + 0.7f)
        // Three widening strokes with falling alphas stack into a soft halo around the rim.
        for (i in GLOW_STROKES.indices) {
            s.drawCircle(
                hsl(h0, 0.9f, 0.75f, GLOW_ALPHA[i] * rimGlow),
                R,
                mid,
                style = GLOW_STROKES[i],
                blendMode = BlendMode.Plus
            )
        }
        s.drawCircle(
            if (c.dim > 0.6f) {
                // Above dim 0.6 the rim loses its hue and becomes a faint grey.
                rgba(150, 155, 175, (1f - c.dim) * 0.1f + 0.18f)
            } else {
                hsl(h0, 0.85f, 0.9f, (breath * 0.3f + 0.55f + c.energy * 0.3f) * alive + 0.06f)
            },
            R,
            mid,
            style = RIM_DARK,
        )
    } else {
        val rimColor = if (c.dim > 0.6f) rgba(90, 94, 110, 0.35f) else hsl(h0, 0.6f, 0.4f, c.energy * 0.25f + 0.45f)
        // A white ring at 139 drawn under the coloured rim at R gives a light edge on pale
        // backgrounds.
        s.drawCircle(rgba(255, 255, 255, 0.5f), 139f, mid, style = RIM_DARK)
        s.drawCircle(rimColor, R, mid, style = RIM_LIGHT)
    }

    // ── THE SPHERICAL CAPSULE: Illusion of sphere via shading ──
    val orbR = (1f + 0.012f * breath * alive) * R
    // Off-center highlight point for the gradient
    val highlight = Offset(cx - 34f, cy - 34f * 1.2f)
    // Painted after the filaments and rim so its disc, at least R in radius, hides the filament
    // roots and the inner half of the rim stroke. Breath grows it by up to 1.2%.
    s.drawCircle(
        brush = if (dark) {
            // The gradient is centred at the off-centre highlight, about (−34, −40.8) from mid,
            // and reaches 1.38 orbR, so the far edge stays dark while the near side is lit.
            Brush.radialGradient(
                0f to Color(0xFF0D0F19),
                0.86f to Color(0xFF05060B),
                1f to hsl(h0, 0.4f, 0.22f, alive * 0.9f + 0.1f),
                center = highlight,
                radius = orbR * 1.38f,
            )
        } else {
            Brush.radialGradient(
                0f to Color(0xFF2A2D42),
                0.8f to Color(0xFF121320),
                1f to Color(0xFF0B0C14),
                center = highlight,
                radius = orbR * 1.38f,
            )
        },
        radius = orbR,
        center = mid,
    )

    // LIGHT MODE specular top bit
    if (!dark) {
        val arcSize = (orbR - 2f) * 2f
        // In Compose, angles run clockwise from three o'clock, so 189° to 279° spans the
        // upper-left quarter. The arc is inset 2 units inside the sphere.
        s.drawArc(
            rgba(255, 255, 255, 0.55f * alive + 0.1f),
            189f, 90f, false,
            topLeft = Offset(mid.x - orbR + 2f, mid.y - orbR + 2f),
            size = Size(arcSize, arcSize),
            style = LIMB,
        )
    }

    // ── LEAN: a soft glow inside the ring on the side the attention leans to ──
    if (leanM > 0.05f && c.dim < 0.5f) {
        // The glow sits halfway from the centre toward the rim, in the lean direction.
        val pcx = mid.x + cos(lean) * R * 0.5f
        val pcy = mid.y + sin(lean) * R * 0.5f
        s.drawCircle(
            brush = Brush.radialGradient(
                0f to hsl(h0, 0.7f, if (dark) 0.75f else 0.7f, leanM * 0.16f * alive),
                1f to hsl(h0, 0.7f, 0.7f, 0f),
                center = Offset(pcx, pcy),
                radius = 62.56f
            ),
            radius = 62.56f,
            center = Offset(pcx, pcy)
        )
    }
}

/**
 * Only alpha is clamped; channel values are divided by 255 as given.
 */
fun rgba(r: Int, g: Int, b: Int, a: Float): Color =
    Color(r / 255f, g / 255f, b / 255f, a.coerceIn(0f, 1f))

fun hsl(hDeg: Float, s: Float, l: Float, a: Float): Color {
    // The hue is wrapped into 0..1 even when negative: −10° gives (−10 + 360) % 360 / 360 ≈ 0.972.
    val h2 = ((hDeg % 360f) + 360f) % 360f / 360f
    // q and p are the upper and lower channel bounds of the usual HSL-to-RGB conversion; red and
    // blue are sampled a third of the hue circle ahead of and behind green.
    val q = if (l < 0.5f) (s + 1f) * l else l + s - s * l
    val p = l * 2f - q
    return Color(hue2rgb(p, q, h2 + 1f / 3f), hue2rgb(p, q, h2), hue2rgb(p, q, h2 - 1f / 3f), a.coerceIn(0f, 1f))
}

private fun hue2rgb(p: Float, q: Float, tt: Float): Float {
    var tt = tt
    // Offsets of ±1/3 can fall outside 0..1, so they are wrapped back by one turn.
    if (tt < 0) tt += 1f
    if (tt > 1) tt -= 1f
    return when {
        // The channel ramps up from p to q over the first sixth, holds at q until one half, and
        // ramps back down by two thirds.
        tt < 1f / 6f -> p + (q - p) * 6 * tt
        tt < 1f / 2f -> q
        tt < 2f / 3f -> p + (q - p) * (2f / 3f - tt) * 6
        else -> p
    }.coerceIn(0f, 1f)
}

/** Angle from b forward to a, radians, wrapped into [0, TAU). */
private fun angDist(a: Double, b: Double): Double {
    // Kotlin's % keeps the sign of the dividend, so negative remainders are shifted up by TAU: a −
    // b = −1 gives about 5.28.
    val d = (a - b) % TAU
    return if (d < 0) d + TAU else d
}
