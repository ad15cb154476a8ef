/*
 * Draws a 100 dp white square with 8 dp rounded corners and an indeterminate circular progress
 * indicator centred inside it.
 */
package com.mirevia.mifitness.login.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Size is applied before background, so the white rounded fill covers exactly the 100 dp box.
 */
val progressIndicatorContent: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .size(100.dp)
            .background(Color.White, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        // No progress value is passed, so the indicator spins indefinitely.
        CircularProgressIndicator()
    }
}
