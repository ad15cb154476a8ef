/*
 * Tests the app's background work under Robolectric, against the stub server and the day that
 * Phone.recordDay puts on the fake fitness device. The two-hourly alarm's broadcast reaches
 * FitnessReceiver, which reports the day, refreshing an expired token first; it sends nothing when
 * the refresh fails or no session is saved. A push shows the reminder. Its remind-later button
 * sets a one-hour alarm that shows it again, and its update button reports the day and dismisses
 * it. Each test relies on setUp's order: the server is started, its records are reset, then the
 * day is recorded.
 */
package com.mirevia.mifitness

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import com.mirevia.mifitness.stubserver.StubServer
import com.mirevia.mifitness.system.MiAuth
import com.mirevia.mifitness.system.MiFitAlarmManager
import com.mirevia.mifitness.system.PushMessagingService
import com.mirevia.mifitness.system.Prefs
import com.mirevia.mifitness.system.receivers.FitnessReceiver
import com.mirevia.mifitness.system.receivers.ScheduledNotificationReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val alarms get() = shadowOf(Phone.context.getSystemService(AlarmManager::class.java))
    private val notifications get() = Phone.context.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        Phone.recordDay()
    }

    /**
     * Fails unless exactly one scheduled alarm's PendingIntent targets the receiver class, so
     * calling it twice also checks that no second alarm was added.
     */
    private fun scheduled(receiver: Class<*>): ShadowAlarmManager.ScheduledAlarm =
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component!!.className == receiver.name }

    /** The time comes: the alarm's broadcast goes to the receiver the manifest registers. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        // Sending the PendingIntent delivers its broadcast, and idle then runs the main looper so
        // that the receiver's onReceive actually runs.
        alarm.operation!!.send()
        Phone.idle()
    }

    /**
     * Each metric must have been reported exactly once with the day's value: 3,000 + 1,321 = 4,321
     * steps, 2,750 m as 2, the 30 min 18 s walk as 30 and the run as 10.
     */
    private fun daySent() = listOf("StepCount", "CaloriesBurned", "Distance", "walking", "running").map { reported(it) } ==
        listOf(listOf(4321), listOf(180), listOf(2), listOf(30), listOf(10))

    @Test
    fun theAlarmSendsTheDayEveryTwoHours() {
        signedIn()
        MiFitAlarmManager.setAlarm(Phone.context)
        val alarm = scheduled(FitnessReceiver::class.java)
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm.interval)
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..60_000)
        fire(alarm)
        Phone.waitUntil("the day's reports") { daySent() }
    }

    @Test
    fun anExpiredTokenIsRefreshedBeforeTheDayIsSent() {
        // Tokens issued 90 minutes ago with an hour's life expired 30 minutes ago, so the receiver
        // must refresh them before it reports.
        saveSession(minutesAgo = 90)
        Prefs.serviceProvider = "https://api.provider.example/acme"
        val old = Gson().fromJson(Prefs.miAuthPersist, MiAuth::class.java)
        MiFitAlarmManager.setAlarm(Phone.context)
        fire(scheduled(FitnessReceiver::class.java))
        Phone.waitUntil("the day's reports") { daySent() }
        assertNotEquals(old.accessToken, Gson().fromJson(Prefs.miAuthPersist, MiAuth::class.java).accessToken)
    }

    @Test
    fun aRefreshThatCannotReachTheServerSendsNothing() {
        Phone.watchCrashes()
        saveSession(minutesAgo = 90, tokenEndpoint = UNREACHABLE_TOKEN_ENDPOINT)
        Prefs.serviceProvider = "https://api.provider.example/acme"
        MiFitAlarmManager.setAlarm(Phone.context)
        fire(scheduled(FitnessReceiver::class.java))
        // Nothing should happen, so there is no condition to wait on; the pause gives the failing
        // connection time before the looper runs.
        Thread.sleep(1000)
        Phone.idle()
        assertEquals(emptyList<Throwable>(), Phone.crashes)
        assertTrue(StubServer.reports.isEmpty())
    }

    @Test
    fun withoutASessionTheAlarmOnlyReschedules() {
        MiFitAlarmManager.setAlarm(Phone.context)
        fire(scheduled(FitnessReceiver::class.java))
        scheduled(FitnessReceiver::class.java)
        Thread.sleep(500)
        Phone.idle()
        assertTrue(StubServer.reports.isEmpty())
    }

    /**
     * Null while no notification with id 6 is posted.
     */
    private fun shown(): Notification? = shadowOf(notifications).getNotification(6)

    private fun bigLayout(n: Notification): View =
        n.bigContentView.apply(Phone.context, FrameLayout(Phone.context))

    private fun compactLayout(n: Notification): View =
        n.contentView.apply(Phone.context, FrameLayout(Phone.context))

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun aPushShowsTheReminderAndRemindLaterBringsItBackAnHourLater() {
        signedIn()
        val push = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("title", "Time to move").putExtra("message", "You are 2,000 steps short")
        Robolectric.buildService(PushMessagingService::class.java, push).create().startCommand(0, 1)
        Phone.waitUntil("the reminder") { shown() != null }
        val big = bigLayout(shown()!!)
        assertEquals("Time to move", big.text(R.id.title))
        assertEquals("You are 2,000 steps short", big.text(R.id.message))
        assertEquals("Step count : 4321steps", big.text(R.id.steps))
        assertEquals("Distance walked : 2km", big.text(R.id.distance))
        assertEquals("Calories burned: 180kcal", big.text(R.id.calories))

        // Remind later sits in the compact layout; the click must cancel the reminder and set an
        // alarm about an hour out.
        compactLayout(shown()!!).findViewById<View>(R.id.remind_later)!!.performClick()
        Phone.idle()
        assertNull(shown())
        val later = scheduled(ScheduledNotificationReceiver::class.java)
        assertTrue(later.triggerAtTime - System.currentTimeMillis() in AlarmManager.INTERVAL_HOUR - 60_000..AlarmManager.INTERVAL_HOUR)
        fire(later)
        Phone.waitUntil("the reminder again") { shown() != null }
        val again = bigLayout(shown()!!)
        assertEquals("Time to move", again.text(R.id.title))

        // The update button sits in the big layout.
        again.findViewById<View>(R.id.update_btn_fit)!!.performClick()
        Phone.waitUntil("the update's reports") { daySent() }
        assertNull(shown())
    }
}
