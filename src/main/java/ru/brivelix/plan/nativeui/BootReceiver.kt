package ru.brivelix.plan.nativeui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** После перезагрузки возвращает сохранённые будильники напоминаний. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) Reminders.restore(context)
    }
}
