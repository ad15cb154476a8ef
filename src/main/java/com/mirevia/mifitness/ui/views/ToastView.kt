/*
 * Draws, in Compose, an error banner taken from an MIError. The banner is a row centred
 * horizontally: a small spacer, then the app logo, a narrow gap, and the message text. Both are
 * centred vertically in a bar coloured with the error's buttonColor.
 */
package com.mirevia.mifitness.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirevia.mifitness.R
import com.mirevia.mifitness.ui.models.MIError
import com.mirevia.mifitness.ui.theme.popping

/**
 * Full-width 100dp bar filled with miError.buttonColor; the text is always white, so that color needs
 * enough contrast.
 */
@Composable
fun ToastCustom(miError: MIError) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp)
            .background(miError.buttonColor)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 10dp square spacer that shifts the logo to the right of the centred content.
        Box(modifier = Modifier.size(10.dp))
        // The null contentDescription makes the logo decorative, so screen readers skip it.
        Image(
            painterResource(id = R.drawable.mihcm_logo),
            contentDescription = null,
            modifier = Modifier
                .size(50.dp)
        )
        // A 3dp square spacer that forms the only gap between the logo and the message.
        Box(modifier = Modifier.size(3.dp))
        // The message is drawn in the theme's popping font at 12sp medium weight, with no line
        // limit, so long messages wrap inside the fixed height.
        Text(
            text = miError.message,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = popping,
        )
    }
}
