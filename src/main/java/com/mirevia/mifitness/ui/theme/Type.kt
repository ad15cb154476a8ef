/*
 * One-font families built from bundled font resources; sofiapro sets the heart-rate card's text.
 */
package com.mirevia.mifitness.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.mirevia.mifitness.R

val popping = FontFamily(Font(R.font.popping))
val sofiapro = FontFamily(Font(R.font.sofiapro))
