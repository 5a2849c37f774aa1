package nl.bradetec.birodash.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Carbon / flight-deck palette.
val BgDeep      = Color(0xFF060B18)
val BgPanelHi   = Color(0xFF0A2540)
val BgPanel     = Color(0xFF0D1F38)
val BgPanel2    = Color(0xFF14283F)
val BorderMuted = Color(0xFF1E3958)
val TextMain    = Color(0xFFE5F1FF)
val TextMuted   = Color(0xFF6E8AAE)
val Accent      = Color(0xFF00D4FF)
/**
 * This is Accent at 0x80 alpha, about 50% opacity.
 */
val AccentDim   = Color(0x8000D4FF)
val Ok          = Color(0xFF3ADB6F)
val Warn        = Color(0xFFFFB454)
val Err         = Color(0xFFE24949)

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val BiroDark: ColorScheme = darkColorScheme(
    primary          = Accent,
    onPrimary        = Color.Black,
    background       = BgDeep,
    onBackground     = TextMain,
    surface          = BgPanel,
    onSurface        = TextMain,
    surfaceVariant   = BgPanel2,
    onSurfaceVariant = TextMuted,
    error            = Err
)

@Composable
fun BiroTheme(content: @Composable () -> Unit) {
    // The dark scheme is always used, and the system light/dark setting is never consulted.
    MaterialTheme(colorScheme = BiroDark, typography = BiroTypography, content = content)
}
