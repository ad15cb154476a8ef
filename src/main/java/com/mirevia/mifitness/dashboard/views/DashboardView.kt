/*
 * Builds the signed-in user's dashboard screen from values read off a DashboardViewModel: a logout
 * icon, a round profile picture, a greeting, three body statistics, a pair of cards and a workouts
 * list. DashboardView lays the screen out top to bottom in one Column. It hands the list section
 * to WorkoutsView, which draws each entry with WorkOutItemView. Data moves one way, from the view
 * model's values into text and images. The only thing sent back is the logout click, which posts
 * to signout.
 */
package com.mirevia.mifitness.dashboard.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.glide.rememberGlidePainter
import com.google.accompanist.imageloading.ImageLoadState
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.mirevia.mifitness.R
import com.mirevia.mifitness.dashboard.DashboardViewModel
import com.mirevia.mifitness.dashboard.models.WorkOut
import com.mirevia.mifitness.ui.theme.darkGray
import com.mirevia.mifitness.ui.theme.orange
import com.mirevia.mifitness.ui.theme.orangeLight
import com.mirevia.mifitness.ui.theme.orangeWhite
import com.mirevia.mifitness.ui.theme.sofiapro
import com.mirevia.mifitness.ui.theme.yellowLight
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top-level screen composable; every value shown is read through .value on a view-model property
 * while composing, and all text uses the sofiapro font family.
 */
@Composable
fun DashboardView(dashboardViewModel: DashboardViewModel) {
    // rememberSystemUiController keeps one controller across recompositions, so the SideEffect
    // below addresses the same system bars each time.
    val systemUiController = rememberSystemUiController()
    // Read during composition, because MaterialTheme is only reachable there; a light theme yields
    // true, which asks for dark status and navigation icons on the white bars.
    val useDarkIcons = MaterialTheme.colors.isLight

    // SideEffect runs after every successful composition, so the white bar colour and the icon
    // choice are reapplied whenever the screen recomposes, including after a theme change.
    SideEffect {
        systemUiController.setSystemBarsColor(
            color = Color.White,
            darkIcons = useDarkIcons
        )
    }


    // Fills the screen and centres each child horizontally, stacking the children in source order
    // from the top.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fixed 30dp strip whose End arrangement pushes its single logout icon to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Crop scaling fills the 25dp square while keeping the drawable's aspect ratio,
            // trimming whatever overflows.
            Image(
                painter = painterResource(id = R.drawable.ic_logout),
                contentDescription = "logout",
                modifier = Modifier
                    .padding(top = 10.dp, end = 20.dp)
                    .size(25.dp)
                    .clickable {
                        // postValue hands true to signout from the click handler, and LiveData
                        // delivers it to observers on the main thread after the handler returns;
                        // this view does no navigation itself.
                        dashboardViewModel.signout.postValue(true)
                    },
                contentScale = ContentScale.Crop
            )
        }
        // Box stacks its children, so the spinner or the fallback avatar below draws on top of the
        // Glide image in the same spot.
        Box {
            // The Glide painter is remembered per request, so loading restarts only when
            // profileImage.value changes; its loadState drives the when below.
            val painter =
                rememberGlidePainter(request = dashboardViewModel.profileImage.value)
            // Clip comes before border, so the picture is cut to a circle first and the 2dp white
            // ring follows that same circle.
            Image(
                painter = painter,
                contentDescription = "avatar",
                modifier = Modifier
                    .padding(top = 10.dp)
                    .size(100.dp)
                    .clip(CircleShape)
                    .border(
                        2.dp,
                        Color.White, CircleShape
                    ),
                contentScale = ContentScale.Crop
            )
            // Loading overlays a spinner, Error overlays the bundled ic_profile drawable, and any
            // other state leaves only the Glide image visible.
            when (painter.loadState) {
                is ImageLoadState.Loading -> {
                    // Centred within the Box and drawn at its default size over the 100dp avatar.
                    CircularProgressIndicator(
                       modifier= Modifier.align(Alignment.Center)
                    )
                }
                is ImageLoadState.Error -> {
                    painter.apply {
                        // Uses the same padding, size, clip and border as the main avatar, so the
                        // fallback covers it exactly.
                        Image(
                            painter = painterResource(id = R.drawable.ic_profile),
                            contentDescription = "avatar",
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .size(100.dp)
                                .clip(CircleShape)
                                .border(
                                    2.dp,
                                    Color.White, CircleShape
                                ),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                else -> {
                }
            }
        }
        // Inserts name.value through a string template; the trailing comma is part of the greeting
        // text.
        Text(
            text = "Hello, ${dashboardViewModel.name.value},",
            color = Color.DarkGray,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = sofiapro
        )
        Text(
            text = "Here is your daily statistic",
            color = Color.DarkGray,
            fontSize = 16.sp,
            fontWeight = FontWeight.Light,
            fontFamily = sofiapro
        )

        // Three statistic columns spread with SpaceAround, each made of an icon, a small label and
        // a bold value.
        Row(
            modifier = Modifier
                .fillMaxWidth(1f)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(id = R.drawable.weight),
                    contentDescription = "weight",
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .size(30.dp),
                    contentScale = ContentScale.Crop
                )
                Text(
                    text = "Weight",
                    color = Color.DarkGray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = sofiapro
                )
                // toInt drops the fraction rather than rounding, so a weight of 72.8 shows as
                // 72kg.
                Text(
                    text = "${dashboardViewModel.weight.value.toInt()}kg",
                    color = Color.DarkGray,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = sofiapro
                )
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(id = R.drawable.md_body),
                    contentDescription = "BMI",
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .size(30.dp),
                    contentScale = ContentScale.Crop
                )
                Text(
                    text = "BMI",
                    color = Color.DarkGray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = sofiapro
                )
                Text(
                    text = "20%",
                    color = Color.DarkGray,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = sofiapro
                )
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(id = R.drawable.ruler_solid),
                    contentDescription = "height",
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .size(30.dp),
                    contentScale = ContentScale.Crop
                )
                Text(
                    text = "Height",
                    color = Color.DarkGray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = sofiapro
                )
                // toFloat keeps the decimal part, so 1.75 shows as 1.75m and a whole value such as
                // 2 shows as 2.0m.
                Text(
                    text = "${dashboardViewModel.height.value.toFloat()}m",
                    color = Color.DarkGray,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = sofiapro
                )
            }
        }

        // Holds two weighted cards, which share between them the width the parent column allows.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both cards carry the same weight, so each takes half of the row.
            Card(
                modifier = Modifier
                    .weight(1f)
                    .padding(10.dp),
                shape = RoundedCornerShape(10.dp),
                elevation = 8.dp
            ) {
                // A fixed 200dp height with SpaceBetween puts the foot icon at the top, the ring
                // in the middle and the distance and calorie strip at the bottom. The gradient
                // fills the whole card behind them.
                Column(
                    modifier = Modifier
                        .height(200.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(orangeLight, yellowLight)
                            )
                        ),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.foot),
                        contentDescription = "foot",
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .size(40.dp),
                        contentScale = ContentScale.Crop
                    )

                    // Box children draw in order: first the full 80dp ring in orangeWhite as a
                    // track, then the step text, then the orange ring at half progress, whose arc
                    // lies over part of the track.
                    Box(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            progress = 1f,
                            modifier = Modifier.size(80.dp),
                            color = orangeWhite,
                            strokeWidth = 8.dp
                        )
                        Text(
                            text = buildAnnotatedString {
                                // ParagraphStyle centres both lines and sets a 10sp line height,
                                // which keeps the number and its label close together.
                                withStyle(style = ParagraphStyle(
                                    textAlign = TextAlign.Center,
                                    lineHeight = 10.sp
                                )
                                ) {
                                    withStyle(
                                        style = SpanStyle(
                                            fontFamily = sofiapro,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 20.sp
                                        )
                                    ) {
                                        // The step count is truncated to a whole number before it
                                        // is printed, so 1234.9 becomes 1234.
                                        append(dashboardViewModel.steps.value.toInt().toString())
                                    }
                                    withStyle(
                                        style = SpanStyle(
                                            fontFamily = sofiapro,
                                            fontWeight = FontWeight.Light,
                                        )
                                    ) {
                                        // The leading newline starts the label on a second line;
                                        // this span sets no fontSize, so the label uses the Text
                                        // default size.
                                        append("\nsteps")
                                    }
                                }
                            }
                        )

                        CircularProgressIndicator(
                            progress = 0.5f,
                            modifier = Modifier.size(80.dp),
                            color = orange,
                            strokeWidth = 8.dp
                        )
                    }

                    // White 50dp strip across the full card width that centres the distance and
                    // calorie readings on one line.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .background(Color.White),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.dis_icon),
                            contentDescription = "distance",
                            modifier = Modifier
                                .size(15.dp),
                            contentScale = ContentScale.Crop
                        )

                        // distance is inserted without conversion or rounding, so it appears in
                        // whatever form its toString produces, followed by km.
                        Text(
                            text = "${dashboardViewModel.fitnessData.value.distance}" +
                                    "km",
                            modifier = Modifier.padding(start = 5.dp),
                            color = Color.DarkGray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Light,
                            fontFamily = sofiapro
                        )

                        // The Spacer is 10dp in both directions, but in this Row only its width
                        // matters; it separates the distance pair from the calorie pair.
                        Spacer(modifier = Modifier.size(10.dp))

                        // Only the height is fixed, so the width follows the drawable's aspect
                        // ratio.
                        Image(
                            painter = painterResource(id = R.drawable.fire),
                            contentDescription = "distance",
                            modifier = Modifier
                                .height(15.dp),
                            contentScale = ContentScale.Crop
                        )

                        // Calories are truncated with toInt, so 250.7 becomes 250kcal.
                        Text(
                            text = "${dashboardViewModel.kcal.value.toInt()}kcal",
                            modifier = Modifier.padding(start = 5.dp),
                            color = Color.DarkGray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Light,
                            fontFamily = sofiapro
                        )
                    }
                }
            }

            Card(
                modifier = Modifier
                    .weight(1f)
                    .padding(10.dp),
                shape = RoundedCornerShape(10.dp),
                elevation = 8.dp
            ) {

            }
        }

        // The workout list comes last, below the cards, and reads from the same view model.
        WorkoutsView(dashboardViewModel)

    }
}

/**
 * Draws a section heading and then a lazily built list of the view model's activities, with 20dp
 * of padding on each side.
 */
@Composable
fun WorkoutsView(dashboardViewModel: DashboardViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Workouts",
            color = darkGray,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = sofiapro
        )
        // LazyColumn composes only the rows that are on screen, so a long activity list does not
        // build every row up front.
        LazyColumn(modifier = Modifier.padding(top = 10.dp)) {
            // items takes a count and each row indexes back into activities.value; an empty list
            // draws only the heading.
            items(dashboardViewModel.activities.value.size) { index ->
                WorkOutItemView(dashboardViewModel.activities.value[index])
            }
        }
    }
}

/**
 * Draws one workout row: an icon, then a column holding the workout type, a date line and the
 * workout time, each taken as a plain string.
 */
@Composable
fun WorkOutItemView(workOut: WorkOut) {
    Row(
        modifier = Modifier.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The height sets the icon size, and the horizontal padding leaves 10dp on either side of
        // it.
        Image(
            painter = painterResource(id = R.drawable.ic_fit),
            contentDescription = "foot",
            modifier = Modifier
                .height(30.dp)
                .padding(horizontal = 10.dp),
            contentScale = ContentScale.Crop
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = workOut.workoutType,
                color = darkGray,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = sofiapro
            )
            // A new formatter is built each time the row composes. It uses the device's default
            // locale and formats the current moment as year-month-day.
            val currentDate =
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            Text(
                text = currentDate,
                color = darkGray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Light,
                fontFamily = sofiapro
            )
            // workoutTime is shown exactly as it is stored on WorkOut, with no parsing or
            // formatting.
            Text(
                text = workOut.workoutTime,
                color = darkGray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Light,
                fontFamily = sofiapro
            )
        }
    }
}
