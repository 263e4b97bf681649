/*
 * Checks that reminder alarms and notices follow the tasks. Tasks are created on the stub through
 * PlanApi, then the app is launched so it schedules alarms. The test reads them back from the
 * alarm and notification shadows and fires pending intents by hand.
 */
package ru.brivelix.plan.nativeui

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Reminders: alarms follow the tasks, the alarm's notice, the overdue notice, restore after a reboot. */
class RemindersTest : PlanTestBase() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun text(id: Int) = notes.getNotification(id)?.extras?.getString(Notification.EXTRA_TEXT)
    private fun meeting() = PlanApi.addTask(Session(app).token, "Встреча", "company", "todo", "2", iso(LocalDate.now().plusDays(2)), t0 = "10:00")

    @Test fun futureTaskGetsAlarmWhoseNoticeShowsAndRemindersOffCancelIt() {
        signedIn(); val t = meeting()
        launch(); click("Ещё")
        until { alarms.size == 1 }
        // Fires the alarm in place of the system, then idles the main looper so the receiver posts
        // its notice before it is read.
        alarms[0].operation!!.send(); shadowOf(Looper.getMainLooper()).idle()
        // The notice uses the task id as its id, and its text puts the reminder 30 minutes before
        // the 10:00 start.
        assertEquals("Через 30 мин: 10:00 · Встреча", text(t.id.toInt()))
        click("Выкл")
        until { alarms.isEmpty() }
    }

    @Test fun openingTheAppTicksAndNotifiesOverdue() {
        signedIn()
        PlanApi.addTask(Session(app).token, "Старое", "life", "todo", "2", iso(LocalDate.now().minusDays(3)))
        launch()
        // Id 42 holds the overdue notice; the stub's tick marks the task dated three days back as
        // overdue, which the next wait checks.
        until { text(42) == "Одно дело просрочено. Нужен факт или новая дата." }
        until { vm().tasks.singleOrNull()?.col == "overdue" }
    }

    @Test fun overdueNoticeOnceADayForOneCount() {
        Reminders.notifyOverdue(app, 1, true)
        // With the shade cleared, the second call for the same count must post nothing new.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        Reminders.notifyOverdue(app, 1, true)
        assertNull(text(42))
        // With false nothing is posted even for a new count; with true and a count of 2 the notice
        // comes back.
        Reminders.notifyOverdue(app, 2, false)
        assertNull(text(42))
        Reminders.notifyOverdue(app, 2, true)
        assertEquals("2 дел просрочено. Нужен факт или новая дата.", text(42))
    }

    @Test fun rebootRestoresSavedAlarms() {
        signedIn(); meeting()
        launch()
        until { alarms.size == 1 }
        scenario!!.close()
        val am = app.getSystemService(AlarmManager::class.java)!!
        alarms.forEach { am.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(Looper.getMainLooper()).idle()
        // The lead alarm and the one at the start come back.
        assertEquals(2, alarms.size)
    }
}
