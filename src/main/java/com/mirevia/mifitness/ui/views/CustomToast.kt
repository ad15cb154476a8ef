/*
 * Holds a toast's message text, the layout to show it in, and a dark flag.
 */
package com.mirevia.mifitness.ui.views

import android.view.View

data class CustomToast(
    var message:String,
    var layout: View?,
    var dark: Boolean,
)
