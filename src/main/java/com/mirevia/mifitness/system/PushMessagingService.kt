package com.mirevia.mifitness.system

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the push messages sent to the token that the dashboard registers, and shows the fitness
 * reminder with the message's title and message.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        NotificationManager().showNotification(message.data["title"], message.data["message"], this)
    }
}
