/*
 * Pairs a key string with a display label and a Compose color.
 */
package ru.brivelix.plan.nativeui

import androidx.compose.ui.graphics.Color

data class ColDef(val k: String, val label: String, val color: Color)
