package com.mirevia.mifitness.ui.models

/**
 * The JSON body of Common/PushNotification/Post.
 */
data class PushNotificationRegistration(
    val userId: Int,
    val platform: String?,
    val deviceToken: String
)
