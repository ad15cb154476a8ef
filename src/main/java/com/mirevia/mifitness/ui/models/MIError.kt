package com.mirevia.mifitness.ui.models

import androidx.compose.ui.graphics.Color
import com.mirevia.mifitness.ui.theme.lightBlue

/**
 * The error toast's state: show it or not, its text, and its colours.
 */
data class MIError(
    val show: Boolean = false,
    val message: String = "",
    val buttonColor: Color = lightBlue,
    val messageColor: Color = Color.White
)
