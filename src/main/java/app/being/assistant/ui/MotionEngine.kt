/*
 * Simulates a particle flow field around a disc centred at (ax, ay) with radius R, plus six
 * drifting blobs. configure fits the geometry, reseeds, respawns every particle and runs a
 * 420-step warm-up. set turns a Mood into targets, and advance runs fixed steps toward the wall
 * clock. Each step eases energy, alert and rest, advances t and the flow clock ft, moves particles
 * and then blobs through the same field. A renderer reads positions, trail rings, blobs, doneGlow
 * and intensity.
 */
package app.being.assistant.ui

import app.being.presence.Mood
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The particle engine.
 * Deterministic math on a seeded RNG, advanced in FIXED 1/60s steps from a
 * clamped wall-delta, so it runs identically run-to-run.
 */
class MotionEngine(val n: Int = 170) {

  /**
   * Particle i owns trail slots i*K until i*K+K in hx and hy; head is the newest slot.
   */
  companion object { const val K = 18 }   // trail samples kept per particle

  // ── config (geometry) ─────────────────────────────────────────────
  var w = 0.0
  /**
   * R stays 39 until configure supplies the disc radius.
   */
  var h = 0.0
  var ax = 0.0
  var ay = 0.0
  var R = 39.0

  // ── state ─────────────────────────────────────────────────────────
  var t = 0.0
  /**
   * Field phase clock; it runs 2.6x at full energy and 0.55x at full rest.
   */
  private var ft = 0.0
  var alert = 0.0
  var energy = 0.0
  var rest = 0.0
  /**
   * With -99, doneGlow starts near exp(-128.7), so it is effectively zero.
   */
  var doneAt = -99.0
  private var started = false
  private var stepN = 0
  private var mood: Mood? = null
  private var tgtE = 0.0; private var tgtA = 0.0; private var tgtR = 0.0
  private var rng = SplitMix(0x5eed_b31a)

  // particles
  val px = DoubleArray(n); val py = DoubleArray(n)
  /**
   * Velocities, eased toward a target velocity each step.
   */
  private val vx = DoubleArray(n); private val vy = DoubleArray(n)
  val age = DoubleArray(n); val life = DoubleArray(n)
  val hue = DoubleArray(n); val wt = DoubleArray(n)
  val hx = DoubleArray(n * K); val hy = DoubleArray(n * K)
  var head = 0

  // blobs
  val bx = DoubleArray(6); val by = DoubleArray(6)
  val br = DoubleArray(6); val bh = DoubleArray(6)

  /**
   * Ramps up over the first 1/8 s, then decays as exp(-1.3d); at d = 1 it is about 0.27.
   */
  val doneGlow: Double
    get() { val d = t - doneAt; return if (d >= 0) exp(-d * 1.3) * min(1.0, d * 8) else 0.0 }

  /**
   * At rest it is 0.6 and at full energy 1.0; full glow multiplies by 1.45 and full rest by 0.82.
   */
  val intensity: Double
    get() = (0.6 + energy * 0.4) * (1 + doneGlow * 0.45) * (1 - rest * 0.18)

  /** (Re)fit the living field to the rendered geometry, spawn + re-sync. */
  fun configure(width: Double, height: Double, cx: Double, cy: Double, discR: Double) {
    // A change within 1 px, or of discR alone, returns early and keeps the old R.
    if (abs(width - w) < 1 && abs(height - h) < 1 && abs(cx - ax) < 1 && abs(cy - ay) < 1) return
    w = width; h = height; ax = cx; ay = cy; R = discR
    // Reseeding gives the same layout for the same geometry.
    rng = SplitMix(0x5eed_b31a)
    repeat(n) { spawn(it, true) }
    for (b in 0 until 6) {
      // Blobs sit 60 degrees apart, each jittered by up to 0.3 rad.
      val a = b.toDouble() / 6 * PI * 2 + rng.r(-0.3, 0.3)
      val sRad = rng.r(0.18, 0.55)
      bx[b] = ax + cos(a) * w * sRad
      by[b] = ay + abs(sin(a)) * h * sRad * 0.9 + 40
      br[b] = rng.r(150.0, 260.0)
      bh[b] = rng.r(238.0, 272.0)
    }
    // Warm-up must not move the clock or mood values, so these are saved and restored afterwards.
    val sE = energy; val sA = alert; val sR = rest; val st = t; val sft = ft; val sd = doneAt
    val dt = 1.0 / 60
    // Seven simulated seconds spread particles and trails before the first frame.
    repeat(420) { step(dt) }
    energy = sE; alert = sA; rest = sR; t = st; ft = sft; doneAt = sd
  }

  /** Map the mood onto the field targets. DONE fires a one-shot flourish. */
  fun set(m: Mood) {
    // A repeated mood is ignored, so DONE does not restart its glow.
    if (m == mood) return
    if (m == Mood.DONE && mood != Mood.DONE) doneAt = t
    mood = m
    tgtE = if (m == Mood.WORKING) 1.0 else 0.0
    tgtA = if (m == Mood.ALERT) 1.0 else 0.0
    tgtR = if (m == Mood.DONE || m == Mood.STOPPED) 1.0 else 0.0
  }

  /** Advance the clock by wall-delta, running whole 1/60s steps (clamped). */
  fun advance(nowSec: Double) {
    // The first call only syncs the clock.
    if (!started) { started = true; t = nowSec; return }
    // Lag over 0.25 s is dropped, so a stall catches up about 15 steps, and the leftover fraction
    // waits for the next call.
    if (nowSec - t > 0.25) t = nowSec - 0.25
    val dt = 1.0 / 60
    var i = 0
    while (t + dt <= nowSec && i < 30) { step(dt); i++ }
  }

  /**
   * Each call closes 1-exp(-dt*s) of the gap; at dt = 1/60 and s = 1.6 that is about 2.6%.
   */
  private fun ease(dt: Double, cur: Double, tgt: Double, s: Double) = cur + (tgt - cur) * (1.0 - exp(-dt * s))

  private fun step(dt: Double) {
    energy = ease(dt, energy, tgtE, 1.6)
    alert = ease(dt, alert, tgtA, 1.8)
    rest = ease(dt, rest, tgtR, 1.1)
    t += dt
    ft += dt * (1 + energy * 1.6) * (1 - rest * 0.45)

    stepN++
    stepStreams(dt)

    for (b in 0 until 6) {
      // Blobs ride the field at 7x, doubled at full energy.
      val u = field(bx[b], by[b])
      bx[b] += u.first * 7 * dt * (1 + energy)
      by[b] += u.second * 7 * dt * (1 + energy)
    }
  }

  /** Swirl streamfield → flow vector (used for both streaks and blobs). */
  private fun field(x: Double, y: Double): Pair<Double, Double> {
    // Five cosine waves, each pushing along (c, -s), perpendicular to its own wave direction, so
    // the flow swirls.
    var fx = 0.0; var fy = 0.0
    fun wave(s: Double, c: Double, tt: Double, p: Double, wt: Double) {
      val d = cos((s * x + c * y) * 0.004347826086956522 + ft * tt + p) * wt
      fx += d * c; fy -= d * s
    }
    wave(1.0, 0.6, 0.060, 0.0, 0.90)
    wave(-0.7, 1.3, -0.080, 1.7, 0.80)
    wave(1.9, -1.1, 0.100, 4.1, 0.60)
    wave(-2.6, -1.7, 0.120, 2.3, 0.42)
    wave(3.4, 2.2, -0.140, 5.5, 0.26)
    return fx to fy
  }

  /**
   * 74% spawn 1.06R to 1.30R out, moving outward at 30; 82% of those avoid a 0.36π gap centred on
   * 1.5π. The rest appear anywhere in the field at rest.
   */
  private fun spawn(i: Int, initial: Boolean) {
    val u = rng.d()
    val sx: Double; val sy: Double
    if (u < 0.74) { // ring just outside the disc
      val a: Double
      if (rng.d() < 0.82) {
        a = rng.r(-0.32, 1.32) * PI
      } else a = rng.r(0.0, PI * 2.0)
      val rr = R * rng.r(1.06, 1.30)
      sx = ax + cos(a) * rr; sy = ay + sin(a) * rr
      vx[i] = cos(a) * 30; vy[i] = sin(a) * 30
    } else { // field sweep
      val off = 20.0
      sx = rng.r(-off, w + off); sy = rng.r(-off, h + off)
      vx[i] = 0.0; vy[i] = 0.0
    }
    px[i] = sx; py[i] = sy
    life[i] = rng.r(7.0, 14.0)
    // Random starting ages keep particles from expiring together.
    age[i] = if (initial) rng.r(0.0, life[i]) else 0.0
    hue[i] = rng.r(232.0, 278.0)
    wt[i] = rng.r(0.45, 1.0)
    val base = i * K
    // Filling every trail slot stops a streak back to the old position.
    for (h in 0 until K) { hx[base + h] = sx; hy[base + h] = sy }
  }

  private fun stepStreams(dt: Double) {
    val tail = (18 + 50 * energy) * (1 - rest * 0.5)
    // At 1/60 s, velocity moves 4% of the way to its target.
    val fl = min(1.0, 2.4 * dt)
    val record = (stepN % 3 == 0)
    if (record) head = (head + 1) % K
    for (i in 0 until n) {
      age[i] += dt
      // Expired particles, and those over 60 px outside the field, respawn.
      if (age[i] > life[i] || px[i] < -60 || px[i] > w + 60 || py[i] < -60 || py[i] > h + 60) {
        spawn(i, false); continue
      }
      val f = field(px[i], py[i])
      val dxc = px[i] - ax; val dyc = py[i] - ay
      val dist = max(1.0, sqrt(dxc * dxc + dyc * dyc))
      val nx = dxc / dist; val ny = dyc / dist
      val overR = max(0.0, dist - R)
      // The outward push falls off over 210 px beyond R, and the tangential orbit over 320 px.
      val pressF = exp(-overR / 210)
      val press = (30 + 46 * energy) * pressF * (1 - rest * 0.5)
      val orbitF = exp(-max(0.0, dist - R) / 320)
      val orbit = (8 + 44 * energy) * orbitF * (1 - rest * 0.4)
      // Next to the disc the field drift drops to 30%.
      val swirl = 1 - pressF * 0.7
      val tvx = f.first * tail * swirl + nx * press - ny * orbit
      val tvy = f.second * tail * swirl + ny * press + nx * orbit + 5
      vx[i] += (tvx - vx[i]) * fl
      vy[i] += (tvy - vy[i]) * fl
      px[i] += vx[i] * dt; py[i] += vy[i] * dt
      // Particles inside 1.04R are pushed back onto that circle.
      if (dist < R * 1.04) { px[i] = ax + nx * R * 1.04; py[i] = ay + ny * R * 1.04 }
      if (record) { hx[i * K + head] = px[i]; hy[i * K + head] = py[i] }
    }
  }
}
