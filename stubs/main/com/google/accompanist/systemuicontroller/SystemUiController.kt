// Stand-in for accompanist-systemuicontroller (com.google.accompanist:accompanist-systemuicontroller):
// no served version has the members that the app's own NoOpSystemUiController (in
// src/main/java/com/google/accompanist/systemuicontroller) overrides, so the interface and
// rememberSystemUiController() are written here from the app's callers; no vendor code.
package com.google.accompanist.systemuicontroller

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Colours the system bars and picks their icon contrast. darkIcons defaults to "the colour is
 * light"; transformColorForLightContent is applied to the colour when dark icons were asked for
 * but the system can't show them (default: a 30% black scrim over the colour).
 */
@Stable
interface SystemUiController {
    fun setStatusBarColor(
        color: Color,
        darkIcons: Boolean = color.luminance() > 0.5f,
        transformColorForLightContent: (Color) -> Color = BlackScrimmed
    )

    fun setNavigationBarColor(
        color: Color,
        darkIcons: Boolean = color.luminance() > 0.5f,
        navigationBarContrastEnforced: Boolean = true,
        transformColorForLightContent: (Color) -> Color = BlackScrimmed
    )

    /** Both bars at once. */
    fun setSystemBarsColor(
        color: Color,
        darkIcons: Boolean = color.luminance() > 0.5f,
        isNavigationBarContrastEnforced: Boolean = true,
        transformColorForLightContent: (Color) -> Color = BlackScrimmed
    ) {
        setStatusBarColor(color, darkIcons, transformColorForLightContent)
        setNavigationBarColor(color, darkIcons, isNavigationBarContrastEnforced, transformColorForLightContent)
    }

    /** Whether the system keeps a contrast scrim behind a transparent navigation bar (API 29+). */
    val isNavigationBarContrastEnforced: Boolean
}

private val BlackScrim = Color(0f, 0f, 0f, 0.3f)
private val BlackScrimmed: (Color) -> Color = { original -> BlackScrim.compositeOver(original) }

/**
 * A controller for the window showing this composition: a Compose Dialog's window, else the
 * Activity's found through LocalView's context. With no window (e.g. a preview) every call is
 * ignored ([NoOpSystemUiController]).
 */
@Composable
fun rememberSystemUiController(): SystemUiController {
    val view = LocalView.current
    return remember(view) {
        val window = view.dialogWindow() ?: view.context.findActivity()?.window
        if (window == null) NoOpSystemUiController else WindowSystemUiController(view, window)
    }
}

private fun View.dialogWindow(): Window? {
    var v: Any? = this
    while (v != null) {
        if (v is DialogWindowProvider) return v.window
        v = (v as? View)?.parent
    }
    return null
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Suppress("DEPRECATION") // statusBarColor / navigationBarColor: deprecated on API 35, still used
private class WindowSystemUiController(view: View, private val window: Window) : SystemUiController {
    private val insets = WindowCompat.getInsetsController(window, view)

    override fun setStatusBarColor(
        color: Color,
        darkIcons: Boolean,
        transformColorForLightContent: (Color) -> Color
    ) {
        insets.isAppearanceLightStatusBars = darkIcons
        val shown = if (darkIcons && !insets.isAppearanceLightStatusBars) transformColorForLightContent(color) else color
        window.statusBarColor = shown.toArgb()
    }

    override fun setNavigationBarColor(
        color: Color,
        darkIcons: Boolean,
        navigationBarContrastEnforced: Boolean,
        transformColorForLightContent: (Color) -> Color
    ) {
        insets.isAppearanceLightNavigationBars = darkIcons
        val shown = if (darkIcons && !insets.isAppearanceLightNavigationBars) transformColorForLightContent(color) else color
        window.navigationBarColor = shown.toArgb()
        if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = navigationBarContrastEnforced
    }

    override val isNavigationBarContrastEnforced: Boolean
        get() = Build.VERSION.SDK_INT >= 29 && window.isNavigationBarContrastEnforced
}
