/*
 * Shows a notification when a scheduled broadcast arrives, passing the intent's title and message
 * extras to the app's NotificationManager. The !! operators throw if the intent or context is
 * null.
 */
package com.mirevia.mifitness.system.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mirevia.mifitness.system.NotificationManager

class ScheduledNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        println("notification showed")
        val manager = NotificationManager()
        val title = intent!!.getStringExtra("title")
        val message = intent.getStringExtra("message")
        manager.showNotification(title, message, context!!)
    }
}
