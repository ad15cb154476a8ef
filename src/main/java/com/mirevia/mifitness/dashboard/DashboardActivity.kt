package com.mirevia.mifitness.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mirevia.mifitness.ui.theme.LightBlue
import com.mirevia.mifitness.ui.theme.LightGray

@Composable
fun VerticalProgressBar(progress: Int)  {
    // BottomCenter anchors both bars at the bottom, so the blue fill grows upward from the base of
    // the gray track.
    Box(contentAlignment = Alignment.BottomCenter) {
        Box(modifier = Modifier
            .height(200.dp)
            .width(5.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(LightGray)
        )

        // Fill height is progress times 2 dp on a 200 dp track, so progress 100 fills it and 50
        // gives 100 dp.
        Box(modifier = Modifier
            .height((progress * 2).dp)
            .width(5.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(LightBlue)
        )
    }
}
