/*
 * Defines the brand palette and wraps content in a Material 3 light theme that uses it with
 * default typography.
 */
package ir.bradedex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val SemakRed = Color(0xFFF42D5A)
val SemakNavy = Color(0xFF17213C)
val SemakBlue = Color(0xFF476BF5)
val SemakYellow = Color(0xFFFFC94C)
val SemakSurface = Color(0xFFF7F8FC)

/**
 * Maps the brand colors onto Material roles; any slot not listed keeps its lightColorScheme
 * default.
 */
private val Colors = lightColorScheme(
    primary = SemakRed, onPrimary = Color.White, secondary = SemakBlue, onSecondary = Color.White,
    tertiary = SemakYellow, background = SemakSurface, onBackground = SemakNavy, surface = Color.White,
    onSurface = SemakNavy, surfaceVariant = SemakSurface, onSurfaceVariant = Color(0xFF6D7890)
)
/**
 * Passes Colors positionally as the colorScheme, so content picks it up through MaterialTheme.
 */
@Composable fun SemakTheme(content: @Composable () -> Unit) = MaterialTheme(Colors, typography = Typography(), content = content)
