/*
 * Defines reusable composable lambdas for the login screen: a bold white label, an outlined email
 * icon, and a preview that builds LoginView around a newly created LoginViewModel.
 */
package com.mirevia.mifitness.login.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.mirevia.mifitness.login.LoginViewModel
import com.mirevia.mifitness.ui.theme.popping

/**
 * The RowScope receiver means this can only be passed where a row-scoped content slot is expected,
 * such as Button content.
 */
val signingLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "SIGNING",
        style = TextStyle(
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontFamily = popping
        )
    )
}

val emailIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Email,
        contentDescription = ""
    )
}

/**
 * Constructs a new LoginViewModel every time this lambda composes, since nothing remembers it, so
 * no state carries over between uses.
 */
val loginViewPreview: @Composable () -> Unit = {
    LoginView(LoginViewModel())
}
