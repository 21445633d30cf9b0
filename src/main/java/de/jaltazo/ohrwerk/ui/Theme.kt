/*
 * Picks the app's Material color scheme from the user's appearance setting and keeps the system
 * bar icons readable against it. OhrwerkTheme turns SYSTEM, LIGHT or DARK into one dark flag.
 * After each composition it sets the window's bar icon style from that flag. It then wraps the
 * content in MaterialTheme with the matching Light or Dark scheme.
 */
package de.jaltazo.ohrwerk.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import de.jaltazo.ohrwerk.model.Appearance

// Ohrwerk-Orange.
val Orange = Color(0xFFFF9500)
/**
 * Serves as the dark scheme's primary color.
 */
val OrangeDark = Color(0xFFFF9F0A) // Orange auf dunkler Fläche
private val Copper = Color(0xFFB4642E) // warmer Kupferton als Sekundärfarbe

/**
 * Any color role not set here keeps the lightColorScheme default.
 */
private val Light = lightColorScheme(
    primary = Color(0xFFB85A00),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDCC2),
    onPrimaryContainer = Color(0xFF3A1A00),
    secondary = Copper,

    background = Color(0xFFFFFBF7), // warmes Papier (Hell)
    surface = Color(0xFFFFFBF7),
    surfaceContainer = Color(0xFFF7EEE7),
    surfaceContainerHigh = Color(0xFFF1E6DD),
    surfaceContainerHighest = Color(0xFFEBDFD5),
    surfaceContainerLow = Color(0xFFFCF4EE),
)

private val Dark = darkColorScheme(
    primary = OrangeDark,
    onPrimary = Color(0xFF2B1400),
    primaryContainer = Color(0xFF5C3000),
    onPrimaryContainer = Color(0xFFFFDCC2),
    secondary = Color(0xFFE59A62),

    background = Color(0xFF16110D), // warmes Fast-Schwarz
    surface = Color(0xFF16110D),
    surfaceContainer = Color(0xFF241C16),
    surfaceContainerHigh = Color(0xFF2E241D),
    surfaceContainerHighest = Color(0xFF392E26),
    surfaceContainerLow = Color(0xFF1E1712),
)

@Composable
fun OhrwerkTheme(appearance: Appearance, content: @Composable () -> Unit) {
    // SYSTEM follows the device's dark mode setting, while LIGHT and DARK ignore it.
    val dark = when (appearance) {
        Appearance.SYSTEM -> isSystemInDarkTheme()
        Appearance.LIGHT -> false
        Appearance.DARK -> true
    }
    // Status- und Navigationsleisten-Icons dem Theme anpassen (dunkle vs. helle Leiste).
    val view = LocalView.current
    // Previews run in edit mode without an Activity window, so the cast below would fail there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars follow each change of
        // dark.
        SideEffect {
            // Requires the view's context to be the Activity itself.
            val window = (view.context as Activity).window
            val controller = WindowCompat.getInsetsController(window, view)
            // Here "light" means dark icons for a light bar, hence the inverse of dark.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }
    MaterialTheme(
        colorScheme = if (dark) Dark else Light,
        content = content,
    )
}
