/*
 * Implements SystemUiController as an object whose two color setters ignore every argument and
 * whose contrast property always reads false, so no call on it changes any state.
 */
package com.google.accompanist.systemuicontroller

import androidx.compose.ui.graphics.Color

internal object NoOpSystemUiController : SystemUiController {
    override fun setStatusBarColor(
        color: Color,
        darkIcons: Boolean,
        transformColorForLightContent: (Color) -> Color
    ) {
    }

    override fun setNavigationBarColor(
        color: Color,
        darkIcons: Boolean,
        navigationBarContrastEnforced: Boolean,
        transformColorForLightContent: (Color) -> Color
    ) {
    }

    override val isNavigationBarContrastEnforced: Boolean
        get() = false
}
