package app.being.assistant.ui

import androidx.compose.ui.graphics.Color

/**
 * The app's color roles: neutrals for surfaces and text, two accents (an ember
 * and a moon-blue), and the ambient sky colors.
 *
 * Some property names carry older hue names (amber, moon, ember); the roles
 * they hold are what the names below describe.
 */
data class Palette(
    val dark: Boolean,
    /** Full-bleed surface, the deepest layer. */
    val bg: Color,
    /** Primary text. */
    val ink: Color,
    /** Secondary text. */
    val ink2: Color,
    /** Tertiary text / hints / decorative structure. */
    val ink3: Color,
    /** The assistant's message surface. */
    val bubble: Color,
    /** Border of the assistant's message surface. */
    val bubbleLine: Color,
    /** Sunken layer. */
    val card: Color,
    /** Border of a card. */
    val line: Color,
    /** Quieter border: grids, rules, hairlines. */
    val line2: Color,
    /** What is pressed / inset. */
    val inset: Color,
    /** The pointer resting on a control. */
    val hover: Color,
    /** Resting control fill: toggle tracks and similar. */
    val hover2: Color,
    /** The person's turn; also the selected toggle/chip fill. */
    val me: Color,
    /** Ink that sits ON `me`. */
    val meInk: Color,
    /** Glass fill for overlays. */
    val glass: Color,
    /** Glass edge. */
    val glassLine: Color,
    /** Glass top-edge highlight. */
    val glassHi: Color,
    /** Cell top inner highlight. */
    val innerHi: Color,
    /** Cell bottom inner shadow. */
    val innerLo: Color,
    /** Sheet ground laid over the sky wash. */
    val sheet: Color,
    /** Segmented-control track. */
    val seg: Color,
    val segThumb: Color,
    /** Loading / scoring state. */
    val cool: Color,
    /** Connected state. */
    val ok: Color,
    /** Attention accent. */
    val warn: Color,
    val no: Color,
    /** A full ember fill, paired with its own ink; kept separate from `warn`. */
    val warnFill: Color,
    /** Ink that sits ON a warnFill. */
    val warnInk: Color,
    val warnTint: Color,
    val warnLine: Color,
    /** The sky: top wash. */
    val skyCool: Color,
    /** The sky: low wash toward the horizon. */
    val skyWarm: Color,
    /** The sky's floor. */
    val deskCool: Color,
    /** The warm dusk surface tint. */
    val amberBg: Color,
    /** The hotter shade of the dusk surface. */
    val amberGlow: Color,
    /** Text upon an amber ground. */
    val amberInk: Color,
    /** Secondary text upon an amber ground. */
    val amberInk2: Color,
    /** A held surface on an amber ground. */
    val amberCard: Color,
    /** Its edge. */
    val amberLine: Color,
    /** The warm prominent button. */
    val warmBtn: Color,
    /** Ink that sits ON `warmBtn`. */
    val warmBtnInk: Color,
    /** Glass fill on an amber ground. */
    val amberGlass: Color,
    val amberGlassLine: Color,
    /** A flat wash laid over the screen. */
    val scrim: Color,
) {
    /** Alias for the sunken layer, `card`. */
    val bg2: Color get() = card

    /** Alias for `me`. */
    val moon: Color get() = me

    /** Alias for `meInk`. */
    val moonInk: Color get() = meInk

    /** Aliases for the attention accent and its tint and line. */
    val ember: Color get() = warn

    /**
     * The ember tint is always the same color as warnTint; restyle it through warnTint, since this
     * getter has no value of its own to change.
     */
    val emberTint: Color get() = warnTint

    /**
     * The ember line is always the same color as warnLine; a palette built with copy(warnLine =
     * ...) changes both at once.
     */
    val emberLine: Color get() = warnLine

    /** `ok` at 12% alpha. */
    val okTint: Color get() = ok.copy(alpha = 0.12f)

    /** `cool` at 12% alpha. */
    val coolTint: Color get() = cool.copy(alpha = 0.12f)

    /** The two rims of glass edges: full and faint. */
    val rimA: Color get() = glassLine

    /**
     * Compose's copy sets alpha outright rather than scaling it, so the faint rim is always 4%
     * opaque whatever alpha glassLine already has; a glassLine at 0.5 alpha still yields a 0.04
     * rim, not 0.02. Because this is a getter and not a constructor parameter, it stays out of the
     * data class's equals, copy and toString and always follows the current glassLine.
     */
    val rimB: Color get() = glassLine.copy(alpha = 0.04f)
}
