/*
 * Keeps the session token in private SharedPreferences; it reads as empty when unset and saves
 * asynchronously.
 */
package ru.brivelix.plan.nativeui

import android.content.Context

/** Токен сессии, хранится в SharedPreferences. */
class Session(ctx: Context) {
    private val p = ctx.applicationContext.getSharedPreferences("brivelix-plan-native-0", Context.MODE_PRIVATE)
    var token: String
        get() = p.getString("tok", "") ?: ""
        set(v) { p.edit().putString("tok", v).apply() }
}
