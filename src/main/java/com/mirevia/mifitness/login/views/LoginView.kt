/*
 * Builds the login screen: a cropped background image under a bottom-aligned email field and login
 * button, with an error toast and a progress dialog layered above them. The screen's state lives
 * in LoginViewModel; the composables read its email, loadDashboard, error and showLoad values and
 * report changes back through its onEmailChange, onLoadDashboardChange, onErrorChange and login
 * methods. When loadDashboard turns true, DashboardActivity is started and the flag reset to
 * false; a shown error is replaced with a fresh MIError two seconds later.
 */
package com.mirevia.mifitness.login.views

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.insets.navigationBarsWithImePadding
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.mirevia.mifitness.R
import com.mirevia.mifitness.dashboard.DashboardActivity
import com.mirevia.mifitness.login.LoginViewModel
import com.mirevia.mifitness.ui.models.MIError
import com.mirevia.mifitness.ui.theme.MIFitnessTheme
import com.mirevia.mifitness.ui.theme.transparentWhite
import com.mirevia.mifitness.ui.views.ToastCustom
import java.util.Timer
import kotlin.concurrent.timerTask

@Composable
fun LoginView(
        loginViewModel: LoginViewModel
) {
    val systemUiController = rememberSystemUiController()
    val useDarkIcons = MaterialTheme.colors.isLight
    // Runs after every successful composition, so the system bars are set transparent each time,
    // with dark icons on a light theme and light icons on a dark one.
    SideEffect {
        systemUiController.setSystemBarsColor(
                color = Color.Transparent,
                darkIcons = useDarkIcons
        )}

    // Adjust the content to be inside the keyboard when showed
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
            .navigationBarsWithImePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Box children are drawn in order, so this image, placed first, lies beneath the form, the
        // toast and the progress overlay.
        Image(
            painter = painterResource(id = R.drawable.bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Arrangement.Bottom pushes the field, button and spacer against the lower edge, where the
        // IME padding above keeps them clear of the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth(1f)
                .fillMaxHeight(1f),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            EmailTextField(
                viewModel = loginViewModel
            )
            // Read during composition so the same context reaches both the dashboard effect and
            // the button's click handler.
            val context = LocalContext.current
            // Started once when the flag turns true, which is then cleared, so recomposing this
            // column starts no further DashboardActivity.
            if(loginViewModel.loadDashboard.value){
                LaunchedEffect(Unit) {
                    context.startActivity(
                        Intent(
                            context,
                            DashboardActivity::class.java
                        )
                    )
                    // Passing false lets the next recomposition drop this branch, which removes
                    // the effect from composition.
                    loginViewModel.onLoadDashboardChange(false)
                }
            }
            // RoundedCornerShape(50) takes a percentage, so a 50 percent radius on this 55 dp high
            // button gives fully rounded ends.
            Button(
                onClick = {
                    loginViewModel.login(
                        context = context
                    )
                },
                modifier = Modifier
                    .height(55.dp).fillMaxWidth(0.8f),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.textButtonColors(backgroundColor = MaterialTheme.colors.primary),
                content = {
                    Text(
                        text = "LOGIN WITH ACME",
                        style = MaterialTheme.typography.body1.copy(
                            fontWeight = FontWeight.W400,
                            fontSize = 20.sp,
                            color = Color.White,
                        )
                    )
                }
            )
            // Spacer that keeps the button 20 dp above the bottom edge.
            Box(Modifier.height(20.dp))
        }

        /** ERROR **/
        if(loginViewModel.error.value.show) {
            // Drawn after the column, so the toast appears over the form.
            ToastCustom(miError = loginViewModel.error.value)
            // Once per error shown, 2000 ms later, the error is replaced with a fresh MIError. The
            // task runs on the Timer's own thread, not the UI thread, and then ends the Timer.
            LaunchedEffect(loginViewModel.error.value) {
                val timer = Timer()
                timer.schedule(timerTask {
                    loginViewModel.onErrorChange(
                            MIError()
                    )
                    timer.cancel()
                }, 2000)
            }
        }

        /** PROGRESS **/
        if(loginViewModel.showLoad.value) {
            // Composed last, so its dimming box covers everything else in this Box.
            ProgressDialog()
        }
    }
}

/**
 * The field keeps no text of its own: it shows viewModel.email on each recomposition and hands
 * every edit to onEmailChange, so typed text appears only once that state changes.
 */
@Composable
fun EmailTextField(
        viewModel: LoginViewModel
) {
    val textValue = viewModel.email.value
    val shape = RoundedCornerShape(8.dp)
    val colors =  TextFieldDefaults.textFieldColors(
            backgroundColor = transparentWhite
    )
    // Height is applied before padding, so the 70 dp include the 20 dp bottom padding, leaving a
    // 50 dp field and a 20 dp gap above the button.
    TextField(
            value = textValue,
            onValueChange = { viewModel.onEmailChange(it) },
            modifier = Modifier
                .height(70.dp)
                .padding(
                bottom = 20.dp
            ),
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.AccountCircle,
                    contentDescription = null,
                    Modifier.fillMaxHeight().padding(start = 10.dp)
                )
            },
            singleLine = true,
            shape = shape,
            colors = colors,
    )
}

@Preview(device = "spec:width=411dp,height=891dp")
@Composable
fun DefaultPreview() {
    MIFitnessTheme {
    }
}
