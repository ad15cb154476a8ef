/*
 * Gives content the Material theme with a light palette; only primary and secondary are set, and
 * the other colours keep lightColors defaults.
 */
package com.mirevia.mifitness.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

private val LightColors = lightColors(
    primary = lightBlue,
    secondary = orange
)

@Composable
fun MIFitnessTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = LightColors, content = content)
}
