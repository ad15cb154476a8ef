/*
 * Draws a fixed heart-rate card as a composable lambda value. A 200dp column with a purple-to-blue
 * vertical gradient holds a heart image and a white reading strip. `SpaceBetween` pushes the image
 * to the top edge and the strip to the bottom.
 */
package com.mirevia.mifitness.dashboard.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirevia.mifitness.R
import com.mirevia.mifitness.ui.theme.BlueLight
import com.mirevia.mifitness.ui.theme.darkGray
import com.mirevia.mifitness.ui.theme.PurpleLight
import com.mirevia.mifitness.ui.theme.sofiapro

internal val heartRateCard: @Composable () -> Unit = {
    Column(modifier = Modifier
        .height(200.dp)
        .background(
            brush = Brush.verticalGradient(
                listOf(
                    PurpleLight,
                    BlueLight
                )
            )
        ),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The top padding of 10dp keeps the 40dp icon off the card edge; `Crop` fills that height
        // and may trim the drawable's sides.
        Image(modifier = Modifier
            .padding(top = 10.dp)
            .height(40.dp),
            painter = painterResource(id = R.drawable.heart),
            contentDescription = "foot", contentScale = ContentScale.Crop )
        // The strip takes the column's full width at 50dp tall and centres its texts both ways.
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(Color.White),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            // The reading is a literal string here, not read from any state, so the card always
            // shows the same value.
            Text(text = "89", fontFamily = sofiapro, color = darkGray, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(text = "bpm", fontFamily = sofiapro, color = darkGray, fontSize = 12.sp, fontWeight = FontWeight.Light)
        }
    }
}
