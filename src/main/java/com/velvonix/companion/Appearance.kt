/*
 * Three selectable themes, each holding a display label and four colours, with a mapping to a
 * Material 3 ColorScheme.
 */
package com.velvonix.companion

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

enum class Appearance(val label: String, val accent: Color, val base: Color, val panel: Color, val banner: Color) {
    Crimson("Crimson Signal", Color(0xFFFF7D8B), Color(0xFF090E19), Color(0xFF111928), Color(0xFF341523)),
    Noir("Imperial Noir", Color(0xFFE2BE7F), Color(0xFF100F0D), Color(0xFF1D1915), Color(0xFF382C1E)),
    Marble("Marble & Brass", Color(0xFF79521F), Color(0xFFF7F1E5), Color(0xFFEDE3D3), Color(0xFFE3D0B2)),
    ;

    /**
     * Crimson reuses signalTheme unchanged, and Noir overrides signalTheme's primary, container,
     * background and surface roles. Marble builds a fresh lightColorScheme instead, so any role it
     * leaves unset takes the library's light default rather than signalTheme's value.
     */
    fun colors(): ColorScheme = when (this) {
        Crimson -> signalTheme
        Noir -> signalTheme.copy(
            primary = accent,
            onPrimary = Color(0xFF27190B),
            primaryContainer = banner,
            onPrimaryContainer = Color(0xFFFFE5B8),
            background = base,
            surface = panel,
            surfaceVariant = Color(0xFF302820),
        )
        Marble -> lightColorScheme(
            primary = accent,
            onPrimary = Color.White,
            primaryContainer = banner,
            onPrimaryContainer = Color(0xFF382611),
            background = base,
            onBackground = Color(0xFF261D13),
            surface = panel,
            onSurface = Color(0xFF261D13),
            surfaceVariant = Color(0xFFEADDC9),
            onSurfaceVariant = Color(0xFF564538),
        )
    }
}
