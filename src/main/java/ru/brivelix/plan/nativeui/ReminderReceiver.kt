/*
 * Turns a broadcast's title, body and nid extras into a shown notification, defaulting any missing
 * extra.
 */
package ru.brivelix.plan.nativeui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires a notification when an alarm expires. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: "Контролёр"
        val body = intent.getStringExtra("body") ?: "Скоро дело"
        // Missing nid: current millis modulo 10000, so 0–9999.
        val id = intent.getIntExtra("nid", (System.currentTimeMillis() % 10000).toInt())
        Reminders.show(context, id, title, body)
    }
}
