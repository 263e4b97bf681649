package ru.brivelix.plan.nativeui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class BoardTest : PlanTestBase() {
    // The vm factory is a JVM-wide singleton holding the first test's Application (and so its
    // token); drop it so each test's vm gets its own.
    @Before fun freshVmFactory() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    private fun tok() = Session(ApplicationProvider.getApplicationContext()).token
    private fun server() = PlanApi.tasks(tok())
    // waitText alone does not run the main looper, so the vm's answers would never land.
    private fun see(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    // A button low in the sheet may lie below the screen: scroll to it first.
    private fun tap(text: String) { see(text); rule.onAllNodesWithText(text)[0].performScrollTo().performClick(); rule.waitForIdle() }
    private fun gone(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** Signed in with one task "Отчёт" on the server, the board open. */
    private fun withTask(): Long {
        signedIn()
        val id = PlanApi.addTask(tok(), "Отчёт", "company").id
        launch(); see("Отчёт")
        return id
    }

    @Test fun addsTaskFromField() {
        signedIn(); launch()
        type("Новая задача…", "Позвонить Ивану"); click("+")
        see("Позвонить Ивану")
        val s = screenTexts()
        assertTrue(s.indexOf("Предложено · 1") < s.indexOf("Позвонить Ивану"))
        assertTrue(s.indexOf("Позвонить Ивану") < s.indexOf("Подтверждено · 0"))
        val t = server().single()
        assertEquals("Позвонить Ивану" to "company", t.t to t.space)
    }

    @Test fun blankFieldAddsNothing() {
        signedIn(); launch()
        type("Новая задача…", "   "); click("+")
        rule.waitForIdle()
        assertTrue(server().isEmpty())
        assertTrue(screenTexts().contains("Предложено · 0"))
    }

    @Test fun lunchButtonAddsLunchNow() {
        signedIn(); launch()
        click("🍽 Обед")
        see("Обед — 30 минут"); see("В работе · 1")
        val t = server().single()
        assertEquals(listOf("Обед", "inwork", "life", "30"), listOf(t.t, t.col, t.space, t.dur.toString()))
        snapshot("board")
    }

    @Test fun sheetEditsAndSaves() {
        val id = withTask()
        click("Отчёт"); see("Сохранить")
        snapshot("sheet")
        rule.onNode(hasSetTextAction() and hasText("Отчёт")).performTextReplacement("Отчёт за май")
        type("чч:мм", "10:30")
        tap("Сохранить"); gone("Сохранить")
        see("10:30 · Предложено")
        val t = server().single { it.id == id }
        assertEquals("Отчёт за май" to "10:30", t.t to t.t0)
    }

    @Test fun movesToDoneThenVerified() {
        val id = withTask()
        click("Отчёт"); see("Сохранить")
        assertTrue(rule.onAllNodesWithText("Проверено").fetchSemanticsNodes().isEmpty())
        tap("Сделано")
        until { vm().sheetTask?.col == "done" }
        assertEquals("done", server().single().col)
        tap("Проверено")
        until { server().single { it.id == id }.col == "verified" }
        see("Проверено · 1")
    }

    @Test fun deletes() {
        withTask()
        click("Отчёт"); tap("Удалить")
        gone("Отчёт")
        assertTrue(server().isEmpty())
    }

    @Test fun longPressFocusesTaskInChat() {
        val id = withTask()
        rule.onNodeWithText("Отчёт").performTouchInput { longClick() }
        until { vm().tab == Tab.Dialog && vm().focusId == id }
    }

    @Test fun serverRefusalPings() {
        signedIn(); launch(); see("Предложено · 0")
        // A task the server doesn't know (the board's list is left alone: the resume tick reloads it).
        val vm = vm()
        rule.runOnUiThread { vm.openSheet(PlanTask(987654, "Призрак", "idea", "2", "", "", "", fact = "", space = "company")) }
        tap("В работе")
        see("Не сохранилось")
        assertEquals("idea", vm.sheetTask?.col)
    }
}
