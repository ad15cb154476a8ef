/*
 * Builds and posts a fitness notification that uses a compact and an expanded custom layout. Both
 * layouts carry an update button broadcasting to FitnessReceiver and a remind-later button
 * broadcasting to FitnessDataSchedulingReceiver with the title and message. showNotification
 * starts three Google Fit daily-total reads, then builds and posts the notification on a Timer
 * thread one second later. The expanded layout therefore shows whatever steps, kcal and distance
 * values those reads have stored by then. Those fields are written from the Fit success callbacks
 * and read on the timer thread.
 */
package com.mirevia.mifitness.system

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.tasks.OnSuccessListener
import com.mirevia.mifitness.LoginActivity
import com.mirevia.mifitness.R
import com.mirevia.mifitness.system.receivers.FitnessDataSchedulingReceiver
import com.mirevia.mifitness.system.receivers.FitnessReceiver
import java.util.Timer
import java.util.TimerTask

/**
 * Notification manager used to show custom notification based on the condition.
 *
 * */
class NotificationManager {


    /**
     * steps, kcal and distance are filled asynchronously by getTodayData; each stays 0 until its
     * read succeeds.
     */
    var googleFitManager:GoogleFitManager?= null
    var steps = 0
    var kcal = 0
    var distance = 0
    // Using RemoteViews to bind custom layouts into Notification
    fun getCustomBigDesign(title:String, message:String,context: Context): RemoteViews {
        // The three metric lines are read from the fields at the moment this is called, not when
        // they are updated later.
        val remoteViews = RemoteViews(context.packageName, R.layout.notification_big)
        remoteViews.setTextViewText(R.id.title, title)
        remoteViews.setTextViewText(R.id.steps, "Step count : ${steps}steps")
        remoteViews.setTextViewText(R.id.distance, "Distance walked : ${distance}km")
        remoteViews.setTextViewText(R.id.calories, "Calories burned: ${kcal}kcal")
        remoteViews.setTextViewText(R.id.message, message)
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher)
        val i = Intent(context, FitnessReceiver::class.java)
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Request codes 1, 2 and 5 are kept distinct so these PendingIntents don't replace one
        // another. FLAG_UPDATE_CURRENT puts the new extras into the one with the same code, because
        // PendingIntent matching ignores extras and would otherwise keep stale title and message,
        // and leaves valid the one that the compact layout, built just before, holds.
        val updateIntent = PendingIntent.getBroadcast(context, 1, i,PendingIntent.FLAG_UPDATE_CURRENT)

        val j = Intent(context, FitnessDataSchedulingReceiver::class.java)
        j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        j.putExtra("title",title)
        j.putExtra("message",message)
        val remindLater = PendingIntent.getBroadcast(context, 2, j,PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.update_btn_fit, updateIntent)
        remoteViews.setOnClickPendingIntent(R.id.remind_later, remindLater )
        return remoteViews
    }

    /**
     * Unlike the expanded layout, the compact layout has no metric lines.
     */
    fun getCustomDesign(title: String, message: String,context: Context): RemoteViews {

        val remoteViews = RemoteViews(context.packageName, R.layout.notification)
        remoteViews.setTextViewText(R.id.title, title)
        remoteViews.setTextViewText(R.id.message, message)

        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher)
        val i = Intent(context, FitnessReceiver::class.java)
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with code 1, such as one held by
        // an earlier notification, so its button stops firing. The expanded layout then reuses
        // this new one.
        val updateIntent = PendingIntent.getBroadcast(context, 1, i,PendingIntent.FLAG_CANCEL_CURRENT)

        val j = Intent(context, FitnessDataSchedulingReceiver::class.java)
        j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        j.putExtra("title",title)
        j.putExtra("message",message)
        // FLAG_CANCEL_CURRENT likewise cancels any earlier remind-later PendingIntent with code 2.
        val remindLater = PendingIntent.getBroadcast(context, 2, j,PendingIntent.FLAG_CANCEL_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.update_btn_fit, updateIntent)
        remoteViews.setOnClickPendingIntent(R.id.remind_later, remindLater )
        return remoteViews
    }

    // Show the fitness notification after a short delay
    fun showNotification(title: String?,message: String?, context: Context) {
        // A fresh GoogleFitManager is created on every call; getTodayData dereferences it with !!,
        // so it must be set first.
        googleFitManager = GoogleFitManager()
        // Returns at once, because the reads complete asynchronously.
        getTodayData(context)
        val intent = Intent(context, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 5 keeps this activity intent separate from the broadcast codes 1 and 2.
        val contentIntent = PendingIntent.getActivity(context, 5, intent,PendingIntent.FLAG_CANCEL_CURRENT)

        // The channel id must match the channel created below on Android O and above.
        var builder = NotificationCompat.Builder(context, "mifitness")
            .setSmallIcon(R.drawable.mihcm_logo)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000,1000,1000,1000,1000))
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())

        // The one-second delay gives the Fit reads time to fill the fields; any read not finished
        // by then shows 0. title and message are force-unwrapped on the timer thread, so null
        // values throw there.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Building notification with the custom layouts
                builder = builder.setContent(getCustomDesign(title!!, message!!,context))
                    .setCustomBigContentView(getCustomBigDesign(title, message,context))
                    // We have to add setCustomBigContentView to display the bigger layout



                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists with this id does not change its
                    // importance.
                    val notificationChannel = NotificationChannel("mifitness", "mifitness", android.app.NotificationManager.IMPORTANCE_HIGH)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                // The fixed id 6 makes each new notification replace the previous one.
                notificationManager.notify(6, builder.build())
                // Cancelling the timer after its single run ends its background thread.
                timer.cancel()
            }
        }, 1000)
    }


    /**
     * Used to get the today data from google fit to show in notification.
     * */
    private fun getTodayData(context: Context){
        // Only success listeners are attached, so a read that fails leaves its field unchanged.
        val fitnessOptions = googleFitManager!!.getFitnessOptions()

        Fitness.getHistoryClient(context, googleFitManager!!.getGoogleAccount(context, fitnessOptions))
            .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
            .addOnSuccessListener(object : OnSuccessListener<DataSet> {
                override fun onSuccess(dataSet: DataSet?) {
                    // All three reads share this handler; the field names inside the data decide
                    // which value is set.
                    onSuccessReceiveFitnessData(dataSet)
                }
            })

        Fitness.getHistoryClient(context, googleFitManager!!.getGoogleAccount(context, fitnessOptions))
            .readDailyTotal(DataType.TYPE_CALORIES_EXPENDED)
            .addOnSuccessListener(object : OnSuccessListener<DataSet> {

                override fun onSuccess(dataSet: DataSet?) {
                    onSuccessReceiveFitnessData(dataSet)
                }
            })

        Fitness.getHistoryClient(context, googleFitManager!!.getGoogleAccount(context, fitnessOptions))
            .readDailyTotal(DataType.TYPE_DISTANCE_DELTA)
            .addOnSuccessListener(object : OnSuccessListener<DataSet> {
                override fun onSuccess(dataSet: DataSet?) {
                    onSuccessReceiveFitnessData(dataSet)

                }
            })

    }

    /**
     * Ignores null and anything that is not a DataSet.
     */
    private fun onSuccessReceiveFitnessData(data: Any?) {
        if (data is DataSet) {
            getDataFromDataSet(data)
        }
    }

    private fun getDataFromDataSet(dataSet: DataSet) {
        // Each matching field overwrites its value, so if a set holds several points, the last one
        // wins.
        for (dp in dataSet.dataPoints) {

            for (field in dp.dataType.fields) {
                // Going through the string handles integer steps and float calories or distance
                // alike; for example, 1234 becomes 1234.0.
                val detail = dp.getValue(field).toString().toFloat()
                if (field.name == Field.FIELD_STEPS.name) {
                    steps = detail.toInt()
                }
                else if (field.name == Field.FIELD_CALORIES.name) {
                    kcal = detail.toInt()

                }
                else if (field.name == Field.FIELD_DISTANCE.name) {
                    // Distance arrives in metres and is truncated twice: 2500.7 m becomes 2500,
                    // then 2 km, and anything under 1000 m shows as 0.
                    distance = detail.toInt() / 1000

                }
            }
        }
    }
}
