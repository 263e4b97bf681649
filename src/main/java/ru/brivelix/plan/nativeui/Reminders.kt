/*
 * Schedules local reminder alarms for upcoming tasks and posts notifications, reading task dates
 * and times as Moscow time. sync cancels the alarms whose ids were saved last time, schedules new
 * ones, and saves their ids plus a compact snapshot. restore rebuilds alarms from that snapshot.
 * Each alarm is a broadcast to ReminderReceiver carrying title, body and nid extras. show and
 * notifyOverdue post notifications directly through the channel that ensureChannel creates.
 */
package ru.brivelix.plan.nativeui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальные уведомления о ближайших делах через AlarmManager; «сегодня» и время дел — по Москве.
 */
object Reminders {
    const val CHANNEL = "plan.controller"
    private const val PREF = "plan-remind-0"
    private const val KEY_TASKS = "upcoming"
    private const val KEY_IDS = "alarmIds"
    private const val KEY_OVERDUE = "overdueDay"
    private val zone: ZoneId = ZoneId.of("Europe/Moscow")

    /** Перепланировать местные напоминания по текущим данным. */
    fun sync(ctx: Context, tasks: List<PlanTask>, enabled: Boolean, leadMin: Int) {
        ensureChannel(ctx)
        // Runs before the ids are overwritten, since the old alarms can be found only through the
        // stored ids.
        cancelAll(ctx)
        // When disabled, the saved ids and snapshot are cleared, so restore schedules nothing.
        if (!enabled) { prefs(ctx).edit().putString(KEY_IDS, "[]").putString(KEY_TASKS, "[]").apply(); return }
        // Any lead other than 15, 30 or 60 becomes 30.
        val lead = if (leadMin in listOf(15, 30, 60)) leadMin else 30
        val now = System.currentTimeMillis()
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val ids = JSONArray(); val compact = JSONArray()
        // Только активные таймед-дела, которые ещё не наступили.
        val upcoming = tasks.filter { it.col != "done" && it.col != "verified" && it.d.isNotBlank() && it.t0.length >= 4 }
            .mapNotNull { t -> val start = epoch(t.d, t.t0) ?: return@mapNotNull null
                // A task at 14:00 with lead 30 fires at 13:30. Tasks that have already started are
                // dropped, but a fire time that has passed is kept.
                val fire = start - lead * 60_000L
                if (start <= now) null else Triple(t, start, fire) }
            .sortedBy { it.third }.take(18)
        for ((t, start, fire) in upcoming) {
            // Если «за N минут» уже прошло — звоним почти сразу (дело уже скоро), чтобы не терять.
            val whenFire = if (fire > now + 8000) fire else now + 8000
            val body = if (t.t0.isNotBlank()) "Через $lead мин: ${t.t0} · ${t.t}" else "Скоро: ${t.t}"
            // Only the 18 earliest fire times are kept, so sync sets at most 36 alarms.
            schedule(ctx, am, t.id.toInt(), whenFire, "Контролёр", body); ids.put(t.id.toInt())
            compact.put(JSONObject().put("id", t.id).put("t", t.t).put("start", start).put("fire", whenFire))
            // И ещё один — ровно в начало (если до начала от минуты до 8 часов).
            if (start - now in 60_000L..(8 * 3_600_000L)) {
                // Adding 900000 to the task id gives the at-start alarm its own request code, so
                // task 5 gets 900005.
                val atId = (t.id + 900_000).toInt()
                schedule(ctx, am, atId, start, "Контролёр", "Сейчас: ${t.t}"); ids.put(atId)
            }
        }
        // The saved ids let the next cancelAll find these alarms, and the snapshot feeds restore.
        prefs(ctx).edit().putString(KEY_IDS, ids.toString()).putString(KEY_TASKS, compact.toString()).apply()
    }

    /** «Просрочено N» — не чаще раза в день для одного и того же N. */
    fun notifyOverdue(ctx: Context, n: Int, enabled: Boolean) {
        if (!enabled || n <= 0) return
        val day = java.time.LocalDate.now(zone).toString()
        val p = prefs(ctx)
        // The key pairs the Moscow date with the count, so a changed count is shown again on the
        // same day.
        if (p.getString(KEY_OVERDUE, "") == "$day:$n") return
        p.edit().putString(KEY_OVERDUE, "$day:$n").apply()
        show(ctx, 42, "Контролёр", if (n == 1) "Одно дело просрочено. Нужен факт или новая дата." else "$n дел просрочено. Нужен факт или новая дата.")
    }

    fun show(ctx: Context, id: Int, title: String, body: String) {
        ensureChannel(ctx)
        val open = Intent(ctx, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        // All tap intents share request code 7 and simply reopen MainActivity.
        val pi = PendingIntent.getActivity(ctx, 7, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).build()
        // Masking clears the sign bit so the id is non-negative. A SecurityException is swallowed
        // and nothing is shown.
        try { NotificationManagerCompat.from(ctx).notify(id and 0x7fffffff, n) } catch (_: SecurityException) {}
    }

    /** Восстановить будильники из сохранённого снимка. */
    fun restore(ctx: Context) {
        val raw = prefs(ctx).getString(KEY_TASKS, "[]") ?: "[]"
        val arr = try { JSONArray(raw) } catch (_: Exception) { return }
        val now = System.currentTimeMillis()
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val ids = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val fire = o.optLong("fire"); val start = o.optLong("start"); val id = o.optLong("id").toInt(); val t = o.optString("t")
            // Only future times are rescheduled, using the same request codes sync used, so they
            // replace any alarm still set.
            if (fire > now) { schedule(ctx, am, id, fire, "Контролёр", "Скоро: $t"); ids.put(id) }
            if (start > now) { val atId = id + 900_000; schedule(ctx, am, atId, start, "Контролёр", "Сейчас: $t"); ids.put(atId) }
        }
        prefs(ctx).edit().putString(KEY_IDS, ids.toString()).apply()
    }

    private fun schedule(ctx: Context, am: AlarmManager, id: Int, at: Long, title: String, body: String) {
        // The id is the request code, so rescheduling an id replaces its alarm, and UPDATE_CURRENT
        // refreshes the extras.
        val pi = PendingIntent.getBroadcast(
            ctx, id,
            Intent(ctx, ReminderReceiver::class.java).putExtra("title", title).putExtra("body", body).putExtra("nid", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Точно во сколько надо; если точные запрещены в Android 12+ — разрешённый без-точный fallback,
        // чтобы напоминание всё равно звякнуло (пусть и с лёгкой задержкой), а не молчало.
        try {
            // From Android 12, exact alarms need permission; without it, the inexact call is used.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        } catch (_: Exception) { try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } catch (_: Exception) {} }
    }

    private fun cancelAll(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val raw = prefs(ctx).getString(KEY_IDS, "[]") ?: "[]"
        val arr = try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
        for (i in 0 until arr.length()) {
            val id = arr.optInt(i)
            // PendingIntent matching ignores extras, so a bare intent with the same request code
            // finds the alarm.
            val pi = PendingIntent.getBroadcast(ctx, id, Intent(ctx, ReminderReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            am.cancel(pi)
        }
    }

    private fun epoch(d: String, t0: String): Long? = try {
        // take(5) keeps only HH:mm. Any parse failure yields null, and sync skips that task.
        java.time.LocalDateTime.of(java.time.LocalDate.parse(d), java.time.LocalTime.parse(t0.take(5)))
            .atZone(zone).toInstant().toEpochMilli()
    } catch (_: Exception) { null }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        if (nm.getNotificationChannel(CHANNEL) != null) return
        nm.createNotificationChannel(android.app.NotificationChannel(
            CHANNEL, "Контролёр", android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Напоминания о встречах и делах" })
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
