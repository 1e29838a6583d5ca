/*
 * Defines a dark Material 3 color scheme and a typography for the Compose UI. The scheme's primary
 * role comes from signalHighlight and its secondary role from signalGold. Background and surface
 * are fixed dark navy tones. The typography keeps the Material type scale except for two headline
 * styles, which switch to a medium-weight serif.
 */
package com.velvonix.companion

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

internal val signalCrimson = Color(0xFFB8223D)

internal val signalHighlight = Color(0xFFFF7D8B)

internal val signalGold = Color(0xFFE0BB7F)

/**
 * Only the listed roles are overridden, so every other role keeps its darkColorScheme default
 * value.
 */
internal val signalTheme: ColorScheme =
    darkColorScheme(
        primary = signalHighlight,
        onPrimary = Color(0xFF300910),
        primaryContainer = Color(0xFF49192A),
        onPrimaryContainer = Color(0xFFFFD9DE),
        secondary = signalGold,
        secondaryContainer = Color(0xFF391926),
        onSecondaryContainer = Color(0xFFFFDBE1),
        background = Color(0xFF090E19),
        onBackground = Color(0xFFF7F1F3),
        surface = Color(0xFF111928),
        onSurface = Color(0xFFF7F1F3),
        surfaceVariant = Color(0xFF222B3C),
        onSurfaceVariant = Color(0xFFBCC5D5),
        outline = Color(0xFF687487),
    )

/**
 * This is the default Material type scale, used as the base so that only headlineMedium and
 * titleLarge below differ from the defaults.
 */
private val baseTypography = Typography()

internal val signalTypography =
    baseTypography.copy(
        headlineMedium = baseTypography.headlineMedium.copy(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium),
        titleLarge = baseTypography.titleLarge.copy(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium),
    )
