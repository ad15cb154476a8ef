/*
 * Reacts to a broadcast by clearing the notification with id 6 and setting an exact wake-up alarm
 * one hour ahead. When it fires, the alarm broadcasts to ScheduledNotificationReceiver, carrying
 * the title and message extras copied from the incoming intent.
 */
package com.mirevia.mifitness.system.receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FitnessDataSchedulingReceiver : BroadcastReceiver(){

    private var alarmMgr: AlarmManager? = null
    private lateinit var alarmIntent: PendingIntent

    override fun onReceive(context: Context?, intent: Intent?) {

        // Both context and intent are force-unwrapped, so a null one throws.
        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(6)

        println("Caught by scheduling receiver")
        alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmIntent = Intent(context, ScheduledNotificationReceiver::class.java).let { notificationIntent ->
            notificationIntent.putExtra("title", intent!!.getStringExtra("title"))
            notificationIntent.putExtra("message", intent.getStringExtra("message"))

            // With request code 3 and FLAG_CANCEL_CURRENT, any earlier pending alarm intent is
            // cancelled and replaced, so only the latest title and message are delivered.
            PendingIntent.getBroadcast(context, 3, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        }

        // Wall-clock time that wakes the device: a broadcast received at 10:00 fires at 11:00.
        alarmMgr!!.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, alarmIntent)
    }

}
