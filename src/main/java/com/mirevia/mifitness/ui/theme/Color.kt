/*
 * Colour constants in ARGB form, shared by the Material palette, the error toast's default colours
 * and the heart-rate card's gradient.
 */
package com.mirevia.mifitness.ui.theme

import androidx.compose.ui.graphics.Color

val transparentWhite = Color(0xCCFFFFFF)
val lightBlue = Color(0xFF4FA3E0)
val LightGray = Color(0xFFE0E0E0)
val BlueLight = Color(0xFF9FD3F5)
val PurpleLight = Color(0xFFC9B8F0)
val darkGray = Color(0xFF424242)
val orange = Color(0xFFFF8A00)
val orangeLight = Color(0xFFFFC78A)
val orangeWhite = Color(0xFFFFEBD6)
val yellowLight = Color(0xFFFFF3B0)
