/*
 * Drives the "Ещё" tab end to end against the stub server. Each test signs in, opens the tab with
 * open() and acts on visible texts. It then polls the server with PlanApi and the current Session
 * token until the change shows up there. Where the system has to answer (a permission prompt, the
 * payment page, the installer), the test takes the activity from the scenario or the
 * started-activity queue and answers by hand.
 */
package ru.brivelix.plan.nativeui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Profile, plan, app update and users, through the "Ещё" tab against the stand-in server. */
class ProfileTest : PlanTestBase() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read fresh on every call, so it picks up the cleared token after logout and the owner token
     * set below.
     */
    private fun token() = Session(app).token
    /**
     * Each call launches again, so the screen fetches the account anew after the test changed the
     * stub's state directly.
     */
    private fun open() { launch(); click("Ещё") }

    @Test fun accountCardPlacesAndProfileAreSaved() {
        val email = signedIn(); open(); waitText(email)
        type("адрес или широта, долгота", "Тверская 1"); click("Сохранить места")
        waitText("Места сохранены")
        assertEquals("Тверская 1", PlanApi.places(token()).home.addr)
        // The people box is split into lines, each line trimmed and blank lines dropped, so
        // "Анна\n\n Олег " must arrive as ["Анна", "Олег"].
        type("Иван", "Пётр"); type("Копирайтер\nНастройщик", "Анна\n\n Олег ")
        click("Сохранить профиль")
        until { PlanApi.settings(token()).let { it.name == "Пётр" && it.people == listOf("Анна", "Олег") } }
    }

    @Test fun controllerRemindersAndVoiceTried() {
        signedIn(); open()
        click("Жёсткий"); until { PlanApi.settings(token()).controller == "hard" }
        click("Выкл"); until { !PlanApi.settings(token()).push }
        waitGone("За сколько напомнить")
        // Granting first lets "Вкл" turn reminders on with no permission prompt, unlike the
        // refusal test below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Вкл"); click("час")
        until { PlanApi.settings(token()).let { it.push && it.remindMin == 60 } }
        click("Алёна"); until { PlanApi.settings(token()).voicePlanner == "alena" }
        click("▶")
        // A reply file longer than 44 bytes holds more than a WAV header: the stub's tone is 44
        // header bytes plus 480 bytes per character.
        until { app.cacheDir.listFiles().orEmpty().any { it.name.startsWith("tts-reply-") && it.length() > 44 } }
    }

    @Test fun remindersOnAskNotificationPermissionAndRefusalKeepsThemOff() {
        signedIn(); open()
        click("Выкл"); until { !PlanApi.settings(token()).push }
        click("Вкл")
        lateinit var act: Activity
        scenario!!.onActivity { act = it }
        val req = shadowOf(act).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions.single())
        // Passes the denial straight to the activity, in place of the system dialog.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitText("Нет разрешения на уведомления")
        assertTrue(!vm().settings.push && !PlanApi.settings(token()).push)
    }

    @Test fun planLineForTrialExpiredAndPaidAndTapOpensPayment() {
        val email = signedIn(); open()
        // A new account is created today, so the stub reports 10 - 0 = 10 trial days left and a
        // price of 20000 kopecks, shown here as 200 ₽.
        click("Пробный период: ещё 10 дн. Потом 200 ₽/мес. Можно оплатить сейчас.")
        until { shadowOf(app).peekNextStartedActivity() != null }
        val pay = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertTrue(pay.dataString, pay.dataString!!.startsWith(stub.base + "/pay/stub"))
        // Twenty days back gives max(0, 10 - 20) = 0 days left, which the stub reports as an
        // expired trial; open() launches again so the line is fetched anew.
        stub.setCreated(email, LocalDate.now().minusDays(20)); open()
        waitText("Пробные 10 дней закончились")
        stub.markPaid(email, "2099-01-01"); open()
        waitText("Подписка до 2099-01-01")
    }

    @Test fun updateAsksInstallPermissionThenDownloadsAndOpensInstaller() {
        signedIn(); open()
        click("Проверить и обновить")
        waitText("Разреши установку из этого приложения")
        lateinit var act: Activity
        scenario!!.onActivity { act = it }
        val ask = shadowOf(act).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, null)
        // Drains started activities until the queue is empty, since other intents can sit ahead of
        // the installer.
        until { generateSequence { shadowOf(app).nextStartedActivity }.any { it.type == "application/vnd.android.package-archive" } }
        // The stub serves a 200 KB package, and 19 is the versionCode it advertises.
        assertTrue(File(app.cacheDir, "updates/plan-19.apk").length() > 100_000)
    }

    @Test fun ownerSeesEveryAccountOthersDoNot() {
        val email = signedIn(); open()
        assertTrue("Кто зарегистрировался" !in screenTexts() && "Люди" !in screenTexts())
        // Replaces the session token with an owner token from a direct login, skipping the sign-in
        // screens.
        Session(app).token = PlanApi.login("owner", "cabinet").first
        open(); click("Кто зарегистрировался")
        waitText(email); waitText("Пользователи")
    }

    @Test fun logoutReturnsToGate() {
        signedIn(); open()
        click("Выйти"); waitText("Зарегистрироваться")
        assertEquals("", token())
    }

    @Test fun serverDownGivesPingNotCrash() {
        signedIn()
        // Points the app at a local port the stub does not listen on; the finally restores
        // stub.base so a failed wait cannot leave later tests on the dead address.
        System.setProperty("plan.base", "http://127.0.0.1:9")
        try { launch(loaded = false); waitText("Нет связи с сервером") } finally { System.setProperty("plan.base", stub.base) }
    }
}
