/*
 * Defines a dark palette as public top-level colors, maps part of it into a Material 3 dark color
 * scheme, and provides BiroTheme, which applies that scheme and BiroTypography to any composable
 * content.
 */
package nl.bradetec.birodash.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Carbon / flight-deck palette.
val bgDeep      = Color(0xFF060B18)
val bgPanelHi   = Color(0xFF0A2540)
val bgPanel     = Color(0xFF0D1F38)
val bgPanel2    = Color(0xFF14283F)
val borderMuted = Color(0xFF1E3958)
val textMain    = Color(0xFFE5F1FF)
val textMuted   = Color(0xFF6E8AAE)
val accent      = Color(0xFF00D4FF)
/**
 * This is accent at 0x80 alpha, about 50% opacity.
 */
val accentDim   = Color(0x8000D4FF)
/**
 * Only err is used in the scheme, as its error role; ok and warn are not.
 */
val ok          = Color(0xFF3ADB6F)
val warn        = Color(0xFFFFB454)
val err         = Color(0xFFE24949)

/**
 * Roles not named here, such as secondary or tertiary, keep the darkColorScheme defaults rather
 * than palette colors.
 */
private val BiroDark: ColorScheme = darkColorScheme(
    primary          = accent,
    onPrimary        = Color.Black,
    background       = bgDeep,
    onBackground     = textMain,
    surface          = bgPanel,
    onSurface        = textMain,
    surfaceVariant   = bgPanel2,
    onSurfaceVariant = textMuted,
    error            = err
)

@Composable
fun BiroTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BiroDark, typography = BiroTypography, content = content)
}
