/*
 * Fixed Compose colors written as ARGB hex, all fully opaque because each alpha byte is FF.
 */
package ru.brivelix.plan.nativeui

import androidx.compose.ui.graphics.Color

/** Палитра приложения. */
object C {
    /**
     * bg and ink hold the same value, so the two compare equal as colors.
     */
    val bg = Color(0xFF0D1120)
    val bg2 = Color(0xFF121A30)
    val card = Color(0xFF1A2442)
    val card2 = Color(0xFF202C52)
    val line = Color(0xFF2B3760)
    val text = Color(0xFFEEF2FF)
    val muted = Color(0xFF9AA5C8)
    val accent = Color(0xFFFFD166)
    val accent2 = Color(0xFFFF8A3D)
    val good = Color(0xFF3DDC84)
    val blue = Color(0xFF6AA9FF)
    val warn = Color(0xFFFF8A8A)
    val ink = Color(0xFF0D1120)
    val life = Color(0xFF9AD4FF)
}
