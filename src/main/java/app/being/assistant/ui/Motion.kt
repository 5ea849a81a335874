package app.being.assistant.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import app.being.presence.Mood
import app.being.presence.rememberReducedMotion
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// The motion field: radial-gradient color fields, strands of light traced along particle wakes,
// mesh links knit between nearby particles through a hash grid, and a ring that sweeps outward
// from (ax, ay) for a short while after doneAt. Drawn in density-independent units, faded out
// toward the bottom above the horizon, with a flattened radial cut-out around the glow point.

/** CSS hsl(): hue degrees, s/l percent, with alpha. */
internal fun hsl(h: Double, s: Double, l: Double, a: Double): Color {
    // Wraps any hue into 0..1 turns. For example, -30 becomes 330/360.
    val hh = ((h % 360) + 360) % 360 / 360.0
    val ss = s / 100
    val ll = l / 100
    fun c(k: Double): Float = (ll - ss * minOf(ll, 1 - ll) * maxOf(-1.0, minOf((k + hh * 12) % 12 - 3, 9 - (k + hh * 12) % 12, 1.0))).toFloat().coerceIn(0f, 1f)
    return Color(c(0.0), c(8.0), c(4.0), a.toFloat().coerceIn(0f, 1f))
}

/** Alpha stops of the strand buckets, indexed by layer % 4. */
private val ALPHAS = doubleArrayOf(0.12, 0.33, 0.6, 0.9)

@Composable
fun MotionField(mood: Mood, dark: Boolean, ax: Float, ay: Float, r: Float, horizon: Float, glowY: Float, modifier: Modifier = Modifier) {
    val still = LocalStill.current || rememberReducedMotion()
    val engine = remember { MotionEngine() }
    val frame = remember { mutableLongStateOf(0L) } // invalidation pump
    engine.set(mood)
    // With LocalStill set or the system's reduced motion on, no frame loop runs, so the engine is
    // never advanced.
    if (!still) LaunchedEffect(Unit) {
        // Time is measured from the first frame, so the engine's t starts at zero.
        val start = withFrameNanos { it }
        while (true) withFrameNanos { t -> engine.advance((t - start) / 1e9); frame.longValue = t }
    }
    // Drawn offscreen so the destination-out masks only cut the field's own pixels.
    Canvas(modifier.graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
        // Reading the frame state here makes every write from the frame loop redraw the canvas.
        if (frame.longValue < 0L) return@Canvas
        val w = size.width / density
        val h = size.height / density
        engine.configure(w.toDouble(), h.toDouble(), ax.toDouble(), ay.toDouble(), r.toDouble())
        scale(density, density, pivot = Offset.Zero) {
            flow(engine, dark)
            // The feathered bottom edge: a vertical gradient drawn destination-out, starting 96px
            // above the horizon.
            val top = horizon - 96f
            // The gradient clamps, so nothing is cut 96px above the horizon and everything at and
            // below the horizon is cut.
            drawRect(Brush.verticalGradient(0f to Color.Transparent, 1f to Color.Black, startY = top, endY = horizon),
                Offset(0f, top), Size(w, h - horizon + 96f), blendMode = BlendMode.DstOut)
            // A radial cut-out under the glow point, flattened into an ellipse.
            scale(1f, 0.34285715f, pivot = Offset(w / 2, glowY)) {
                drawCircle(Brush.radialGradient(0f to Color.Black, 0.7f to Color.Black, 1f to Color.Transparent,
                    center = Offset(w / 2, glowY), radius = 175f), 175f, Offset(w / 2, glowY), blendMode = BlendMode.DstOut)
            }
        }
    }
}

/**
 * Pulls hue toward 388 as alert rises. At alert 1, hue 238 becomes 238+150*0.92=376, which hsl
 * wraps to 16.
 */
private fun hueOf(h: Double, e: MotionEngine) = h + (388 - h) * e.alert * 0.92

private fun DrawScope.flow(e: MotionEngine, dark: Boolean) {
    val burst = e.intensity
    val over = if (dark) BlendMode.Plus else BlendMode.SrcOver
    // The color fields — two stops, center solid to edge clear.
    for (i in 0 until 6) {
        val hue = hueOf(e.bh[i], e)
        val (sat, lit, a) = if (dark) {
            Triple(72.0, 42.0, burst * 0.085)
        } else {
            Triple(55.0, 62.0, burst * 0.06)
        }
        val color = hsl(hue, sat, lit, a)
        val r = e.br[i].toFloat()
        val c = Offset(e.bx[i].toFloat(), e.by[i].toFloat())
        // The oval is only 0.8r tall each side, so the circular gradient is clipped at 80%
        // vertically.
        drawOval(
            Brush.radialGradient(listOf(color, color.copy(alpha = 0f)), c, r),
            Offset(c.x - r, c.y - 0.8f * r), Size(2 * r, 1.6f * r)
        )
    }
    val trailHues = listOf(238.0, 254.0, 270.0)
    // Two passes over the strands — a wide soft glow, then a thin core.
    val strands = trails(e, trailHues.size)
    for ((layer, path) in strands) {
        val hue = hueOf(trailHues[layer / 4], e)
        val alpha = ALPHAS[layer % 4]
        val (a, sat, lit) = if (dark) Triple(alpha * 0.08 * burst, 85.0, 60.0) else Triple(alpha * 0.07 * burst, 60.0, 55.0)
        drawPath(path, hsl(hue, sat, lit, a), style = Stroke(5f, cap = StrokeCap.Round, join = StrokeJoin.Round), blendMode = over)
    }
    for ((layer, path) in strands) {
        val hue = hueOf(trailHues[layer / 4], e)
        val alpha = ALPHAS[layer % 4]
        val (a, sat, lit) = if (dark) Triple(alpha * 0.46 * burst, 85.0, 78.0) else Triple(alpha * 0.36 * burst, 55.0, 38.0)
        drawPath(path, hsl(hue, sat, lit, a), style = Stroke(0.9f, cap = StrokeCap.Round, join = StrokeJoin.Round), blendMode = over)
    }
    // The mesh: every alive particle knits to any neighbor nearer than 46px, in three opacity
    // bands, with a dot on each linked particle.
    val grid = HashMap<Long, MutableList<Int>>()
    val life = DoubleArray(e.n)
    val t = e.t - e.doneAt
    // The ring front grows 620px per second, reaching 1550px by the 2.5s cutoff.
    val r0 = 620 * t
    for (j in 0 until e.n) {
        // Fades in over the first 0.9s of age and out over the last 1.4s of life.
        val ageA = min(1.0, e.age[j] / 0.9)
        val ageB = min(1.0, (e.life[j] - e.age[j]) / 1.4)
        var a = ageA * ageB * e.wt[j]
        // Particles within 60px of the ring front are boosted and capped at 1.
        if (t >= 0 && t < 2.5 && abs(hypot(e.px[j] - e.ax, e.py[j] - e.ay) - r0) < 60) a = min(1.0, a * 1.8 + 0.3)
        life[j] = a
        // Particles below 0.08 stay out of the grid, so they neither link nor get linked.
        if (a < 0.08) continue
        grid.getOrPut(key((e.px[j] / 40.0).toInt(), (e.py[j] / 40.0).toInt())) { mutableListOf() }.add(j)
    }
    val bands = List(3) { Path() }
    val jointsPath = Path()
    val driven = e.energy * 0.7 + 0.5 + e.doneGlow * 0.4
    var links = 0
    linking@ for (j in 0 until e.n) {
        if (life[j] < 0.08) continue
        val gx = (e.px[j] / 40.0).toInt()
        val gy = (e.py[j] / 40.0).toInt()
        var anyLink = false
        for (dx in -1..1) for (dy in -1..1) {
            if (dx * 2 + dy < 0) continue // pair (k<j) is handled from the other side
            for (k in grid[key(gx + dx, gy + dy)] ?: continue) {
                // Same-cell pairs are taken only from the lower index, and with the
                // half-neighborhood skip above, each pair is linked once.
                if (k == j || (dx == 0 && dy == 0 && k < j)) continue
                val d = hypot(e.px[j] - e.px[k], e.py[j] - e.py[k])
                if (!(d < 46 && d > 3)) continue
                // At d=23 the weight is 0.5^1.4≈0.38 times the fainter particle's life, which
                // falls in band 1.
                val w = (1 - d / 46).pow(1.4) * min(life[j], life[k])
                val band = when { w > 0.5 -> 2; w > 0.22 -> 1; else -> 0 }
                bands[band].moveTo(e.px[j].toFloat(), e.py[j].toFloat())
                bands[band].lineTo(e.px[k].toFloat(), e.py[k].toFloat())
                anyLink = true
                // The break leaves the whole loop, so at most 421 links are drawn per frame.
                if (++links > 420) break@linking
            }
        }
        if (anyLink) jointsPath.addOval(Rect(Offset(e.px[j].toFloat(), e.py[j].toFloat()), 1.5f))
    }
    val mesh = hueOf(246.0, e)
    bands.forEachIndexed { b, path ->
        val a = listOf(0.3, 0.6, 0.95)[b]
        val (alpha, sat, lit) = if (dark) Triple(a * 0.36 * burst * driven, 70.0, 84.0) else Triple(a * 0.3 * burst * driven, 50.0, 36.0)
        drawPath(path, hsl(mesh, sat, lit, alpha), style = Stroke(0.7f), blendMode = over)
    }
    val (a, sat, lit) = if (dark) Triple(0.6 * burst * minOf(1.4, driven), 80.0, 88.0) else Triple(0.5 * burst, 55.0, 34.0)
    drawPath(jointsPath, hsl(mesh, sat, lit, a), blendMode = over)
}

/**
 * The wake as per-particle polylines through the ring buffer of recorded points, skipped for
 * faint particles and for those whose oldest and newest points lie within 10px.
 * Returns one path per band×alpha bucket, paired with its bucket index.
 */
private fun trails(e: MotionEngine, bands: Int): List<Pair<Int, Path>> {
    val segs = arrayOfNulls<Path>(bands * 4)
    val t = e.t - e.doneAt
    val ring = 620 * t
    for (j in 0 until e.n) {
        val dStar = hypot(e.px[j] - e.ax, e.py[j] - e.ay)
        // Rim is 1.5 inside radius r and decays toward 0.8 beyond it on a 240px scale.
        val rim = 0.8 + 0.7 * exp(-max(0.0, dStar - e.R) / 240)
        var ageMul = min(1.0, e.age[j] / 0.9) * min(1.0, (e.life[j] - e.age[j]) / 1.4) * e.wt[j] * rim
        if (t >= 0 && t < 2.5 && abs(dStar - ring) < 70) ageMul *= 1.6
        if (ageMul < 0.03) continue
        val base = j * MotionEngine.K
        // Each particle owns 18 slots from j*18. The slot at head is the newest point and head+1
        // the oldest.
        val oldI = base + (e.head + 1) % MotionEngine.K
        val newI = base + e.head
        if (abs(e.hx[newI] - e.hx[oldI]) + abs(e.hy[newI] - e.hy[oldI]) < 10) continue // barely moved
        // Hues 232..278 are spread over the bands and clamped. With 3 bands, hue 255 gives
        // (23/46)*3=1.5, so band 1.
        val band = ((e.hue[j] - 232) / 46 * bands).toInt().coerceIn(0, bands - 1)
        var lastSeg = -1
        // The 17 segments run from oldest to newest, so u rises along the wake. With ageMul 1,
        // segment 0 gives u≈0.06 (bucket 0) and segment 16 gives u=1 (bucket 3).
        for (i in 0 until 17) {
            val a = base + (e.head + 1 + i) % MotionEngine.K
            val b = base + (e.head + 2 + i) % MotionEngine.K
            val u = (i + 1) * ageMul / 17
            val alpha = if (u > 0.75) 3 else if (u > 0.45) 2 else if (u > 0.2) 1 else 0
            val seg = band * 4 + alpha
            val path = segs[seg] ?: Path().also { segs[seg] = it }
            // Consecutive segments in the same bucket extend one polyline. A bucket change or a
            // new particle (lastSeg is reset to -1) starts a new subpath.
            if (seg != lastSeg) { path.moveTo(e.hx[a].toFloat(), e.hy[a].toFloat()); lastSeg = seg }
            path.lineTo(e.hx[b].toFloat(), e.hy[b].toFloat())
        }
    }
    // Only buckets that got a segment are returned. The index is band*4+alpha, which flow splits
    // back with /4 and %4.
    return segs.mapIndexedNotNull { i, p -> p?.let { i to it } }
}

/** Grid cell key (x*7919+y). */
private fun key(x: Int, y: Int): Long = x.toLong() * 7919 + y
