package com.mirevia.mifitness.system

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.mirevia.mifitness.system.receivers.FitnessReceiver
import java.util.Calendar

/**
 * Holder of the AlarmManager used to schedule periodic tasks.
 *
 * <p>
 *    Schedules a repeating broadcast to FitnessReceiver every two hours, starting one minute
 *    after the alarm is set.
 * </p>
 *
 * */
class MiFitAlarmManager {
    companion object {

        private var alarmMgr: AlarmManager? = null
        private lateinit var alarmIntent: PendingIntent
        fun setAlarm(context: Context) {

            // Set the alarm here.

            alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, FitnessReceiver::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT hands back the same PendingIntent on every
            // call, so a repeated setAlarm replaces the earlier repeating alarm instead of adding
            // another.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Start the alarm one minute from now
            val startTime = Calendar.getInstance()
            val hour = startTime[Calendar.HOUR_OF_DAY]
            // At hh:59 this gives 60; Calendar is lenient by default, so 10:59 rolls over to
            // 11:00.
            val min =  startTime[Calendar.MINUTE]+1

            println("hour $hour and min $min")
            // Seconds and milliseconds are kept from now, so the first alarm fires about sixty
            // seconds after this call.
            val calendar: Calendar = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, min)
            }

            // The interval is two hours.
            alarmMgr?.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                2 * AlarmManager.INTERVAL_HOUR,
                alarmIntent
            )
        }
    }
}
