/*
 * Lists three presence states, each pairing a display label with a fully opaque ARGB colour.
 */
package com.velvonix.companion

import androidx.compose.ui.graphics.Color

enum class RomanPresence(val label: String, val color: Color) {
    HUNTINGDON("In Huntingdon", Color(0xff38a865)),
    BULL("In Bull", Color(0xff60a5fa)),
    ELSEWHERE("Online elsewhere", Color(0xffc68c2f)),
}
