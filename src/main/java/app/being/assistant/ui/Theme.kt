/*
 * Defines a dark and a light Palette, a Mona Sans type scale and BeingTheme, which ties them
 * together. BeingTheme picks one palette by its dark flag and copies a few palette roles into a
 * Material color scheme. It then provides the palette through LocalPalette and wraps content in
 * MaterialTheme with BeingType. Text styles come from mona(), which gets its variable-font
 * families from a cache keyed by weight and width. LocalStill defaults to false, and BeingTheme
 * does not provide it.
 */
@file:OptIn(ExperimentalTextApi::class)

package app.being.assistant.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.being.assistant.R
import kotlin.math.roundToInt

/**
 * Alpha is given as a fraction and scaled to 0..255 with rounding, so 0.46f becomes 117.3 and then
 * 117.
 */
private fun rgba(r: Int, g: Int, b: Int, a: Float): Color = Color(r, g, b, (a * 255).roundToInt())

/**
 * Keeps pure white RGB and changes only the alpha; black() below does the same for black.
 */
private fun white(a: Float): Color = Color.White.copy(alpha = a)

private fun black(a: Float): Color = Color.Black.copy(alpha = a)

/** Dark palette. */
val NightPalette = Palette(
  true,
  Color(0xFF05060A),
  Color(0xFFEEF0F7),
  Color(0xFFB9BFD0),
  Color(0xFF9097AA),
  Color(0xFF10131D),
  white(0.07f),
  Color(0xFF0E1019),
  white(0.08f),
  white(0.16f),
  white(0.05f),
  white(0.06f),
  white(0.09f),
  Color(0xFFE8EBFF),
  Color(0xFF0A0B12),
  rgba(24, 27, 40, 0.46f),
  white(0.12f),
  white(0.1f),
  white(0.16f),
  black(0.35f),
  rgba(14, 16, 26, 0.97f),
  white(0.06f),
  white(0.13f),
  Color(0xFFB4C0FF),
  Color(0xFFA6E6C8),
  Color(0xFFFFBE8C),
  Color(0xFFFFB0B0),
  Color(0xFFFFB27A),
  Color(0xFF1B0C03),
  rgba(255, 150, 80, 0.09f),
  rgba(255, 170, 110, 0.22f),
  rgba(110, 125, 255, 0.15f),
  rgba(255, 140, 60, 0.17f),
  rgba(110, 125, 255, 0.1f),
  Color(0xFF140B05),
  rgba(255, 140, 60, 0.3f),
  Color(0xFFFFF3E8),
  Color(0xFFF1C7A3),
  rgba(255, 170, 110, 0.07f),
  rgba(255, 180, 120, 0.17f),
  Color(0xFFFFF1E2),
  Color(0xFF1B0E04),
  white(0.08f),
  rgba(255, 200, 160, 0.18f),
  black(0.52f),
)

/** Light palette. */
val DayPalette = Palette(
  false,
  Color(0xFFECEBE7),
  Color(0xFF14151B),
  Color(0xFF3F4352),
  Color(0xFF5A5F70),
  Color.White,
  rgba(20, 22, 34, 0.07f),
  Color(0xFFFBFAF8),
  rgba(20, 22, 34, 0.09f),
  rgba(20, 22, 34, 0.18f),
  rgba(20, 22, 34, 0.05f),
  rgba(20, 22, 34, 0.05f),
  rgba(20, 22, 34, 0.08f),
  Color(0xFF16182A),
  Color(0xFFF6F5F1),
  white(0.55f),
  white(0.9f),
  white(0.7f),
  white(0.9f),
  rgba(30, 34, 60, 0.08f),
  rgba(250, 249, 246, 0.98f),
  rgba(20, 22, 34, 0.06f),
  Color.White,
  Color(0xFF3C47A8),
  Color(0xFF1F6B4A),
  Color(0xFF9A4613),
  Color(0xFF9B2C2C),
  Color(0xFFB4521A),
  Color(0xFFFFF6EE),
  rgba(225, 120, 50, 0.1f),
  rgba(200, 100, 40, 0.24f),
  white(0.85f),
  rgba(255, 190, 140, 0.45f),
  white(0.55f),
  Color(0xFFFBEFE2),
  rgba(240, 140, 60, 0.3f),
  Color(0xFF2A1606),
  Color(0xFF7A4A26),
  white(0.62f),
  rgba(140, 80, 30, 0.15f),
  Color(0xFF2A1606),
  Color(0xFFFFF4EA),
  white(0.55f),
  white(0.9f),
  rgba(30, 32, 44, 0.3f),
)

/** Palette of the current theme. */
val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { NightPalette }

/** Set when motion should stand still. */
val LocalStill: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Font families are cached per weight/width combination so the variable font
// is only built once for each.
private val families = HashMap<Long, FontFamily>()

/**
 * Key packs both axes into one number, so weight 640 and width 110 give 640110. Keys stay distinct
 * while width is below 1000. getOrPut builds a family only on the first request for a key and then
 * reuses it.
 */
fun monaFamily(weight: Int, width: Int = 100): FontFamily = families.getOrPut(weight.toLong() * 1000 + width) {
    // The single Font sets FontWeight and the weight variation axis to the same value, so weight
    // matching and the rendered axis agree.
    FontFamily(
        Font(
            R.font.mona_sans,
            weight = FontWeight(weight),
            variationSettings = FontVariation.Settings(
                FontVariation.weight(weight),
                FontVariation.width(width.toFloat())
            )
        )
    )
}

/**
 * Zero tracking leaves letter spacing unspecified instead of forcing 0em. Line height is size
 * times line, so the defaults give 16 × 1.42 = 22.72sp. Tracking is in em, so -.02 at 30sp is
 * about -0.6sp.
 */
fun mona(size: Float, weight: Int = 430, width: Int = 100, tracking: Float = 0f, line: Float = 1.42f) =
    TextStyle(
        fontFamily = monaFamily(weight, width), fontWeight = FontWeight(weight), fontSize = size.sp,
        letterSpacing = if (tracking == 0f) TextUnit.Unspecified else tracking.em, lineHeight = (size * line).sp
    )

/** Type scale built from Mona Sans at variable weights and widths. */
val BeingType = Typography(
    displaySmall = mona(30f, weight = 640, width = 110, tracking = -.02f, line = 1.2f),
    headlineSmall = mona(24f, weight = 650, width = 106, tracking = -.02f, line = 1.25f),
    titleLarge = mona(19f, weight = 640),
    titleMedium = mona(17f, weight = 600),
    bodyLarge = mona(16f),
    bodyMedium = mona(15f),
    labelLarge = mona(16f, weight = 600),
    labelMedium = mona(14f, weight = 560)
)

/**
 * Callers choose dark or light; nothing here reads the system setting.
 */
@Composable
fun BeingTheme(dark: Boolean, content: @Composable () -> Unit) {
  val pal = if (dark) NightPalette else DayPalette
  // Both branches map the same palette roles. They differ only in the Material defaults that fill
  // the color roles not set here.
  val scheme = if (dark) darkColorScheme(
    primary = pal.cool, onPrimary = pal.meInk, background = pal.bg,
    onBackground = pal.ink, surface = pal.card, onSurface = pal.ink, onSurfaceVariant = pal.ink2,
    error = pal.no, outline = pal.line
  ) else lightColorScheme(
    primary = pal.cool, onPrimary = pal.meInk, background = pal.bg,
    onBackground = pal.ink, surface = pal.card, onSurface = pal.ink, onSurfaceVariant = pal.ink2,
    error = pal.no, outline = pal.line
  )
  // Because this is a static local, a palette change recomposes the whole subtree instead of only
  // the places that read it.
  CompositionLocalProvider(LocalPalette provides pal) {
    MaterialTheme(colorScheme = scheme, typography = BeingType, content = content)
  }
}
