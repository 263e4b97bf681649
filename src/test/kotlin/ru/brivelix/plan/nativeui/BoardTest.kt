/*
 * Exercises the task board: adding from the field and the lunch button, editing in the sheet,
 * column moves, deleting, long-press focus and a refused save. Each test signs in through
 * PlanTestBase, launches, and acts on nodes by their visible text. It then re-reads the task list
 * through PlanApi.tasks with the saved token to check what was stored. Column headers carry counts
 * such as "Предложено · 1", so comparing positions in screenTexts shows which column a card sits
 * in.
 */
package ru.brivelix.plan.nativeui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardTest : PlanTestBase() {
    private fun tok() = Session(ApplicationProvider.getApplicationContext()).token
    /**
     * Fetches the server's list fresh on each call, so checks never see a stale copy.
     */
    private fun server() = PlanApi.tasks(tok())
    /** Signed in with one task "Отчёт" on the server, the board open. */
    private fun withTask(): Long {
        signedIn()
        // The task is created on the server before launch, so it arrives with the first load; the
        // returned id lets tests find it later.
        val id = PlanApi.addTask(tok(), "Отчёт", "company").id
        launch(); waitText("Отчёт")
        return id
    }

    @Test fun addsTaskFromField() {
        signedIn(); launch()
        type("Новая задача…", "Позвонить Ивану"); click("+")
        waitText("Позвонить Ивану")
        val s = screenTexts()
        // screenTexts keeps screen order, so the new card lying between the first header (count 1)
        // and the "Подтверждено · 0" header puts it in the first column.
        assertTrue(s.indexOf("Предложено · 1") < s.indexOf("Позвонить Ивану"))
        assertTrue(s.indexOf("Позвонить Ивану") < s.indexOf("Подтверждено · 0"))
        val t = server().single()
        // A task added from the field lands in the "company" space.
        assertEquals("Позвонить Ивану" to "company", t.t to t.space)
    }

    @Test fun blankFieldAddsNothing() {
        signedIn(); launch()
        // A whitespace-only title must add nothing; waitForIdle lets any add settle before both
        // the server and the header count are checked.
        type("Новая задача…", "   "); click("+")
        rule.waitForIdle()
        assertTrue(server().isEmpty())
        assertTrue(screenTexts().contains("Предложено · 0"))
    }

    @Test fun lunchButtonAddsLunchNow() {
        signedIn(); launch()
        click("🍽 Обед")
        waitText("Обед — 30 минут"); waitText("В работе · 1")
        val t = server().single()
        // The lunch button files into "inwork", space "life", with a duration of 30, matching the
        // "Обед — 30 минут" card.
        assertEquals(listOf("Обед", "inwork", "life", "30"), listOf(t.t, t.col, t.space, t.dur.toString()))
        snapshot("board")
    }

    @Test fun sheetEditsAndSaves() {
        val id = withTask()
        click("Отчёт"); waitText("Сохранить")
        snapshot("sheet")
        // Matches the editable node holding the current title, which separates the sheet's field
        // from the board card with the same text.
        rule.onNode(hasSetTextAction() and hasText("Отчёт")).performTextReplacement("Отчёт за май")
        type("чч:мм", "10:30")
        click("Сохранить"); waitGone("Сохранить")
        // The card then shows the start time before the column name.
        waitText("10:30 · Предложено")
        val t = server().single { it.id == id }
        assertEquals("Отчёт за май" to "10:30", t.t to t.t0)
    }

    @Test fun movesToDoneThenVerified() {
        val id = withTask()
        click("Отчёт"); waitText("Сохранить")
        // The verify button is absent while the task is still proposed and only appears once it is
        // done.
        assertTrue(rule.onAllNodesWithText("Проверено").fetchSemanticsNodes().isEmpty())
        click("Сделано")
        // Waits on the sheet's task in the view model before asking the server, so the server read
        // follows the move.
        until { vm().sheetTask?.col == "done" }
        assertEquals("done", server().single().col)
        click("Проверено")
        until { server().single { it.id == id }.col == "verified" }
        waitText("Проверено · 1")
    }

    @Test fun deletes() {
        withTask()
        click("Отчёт"); click("Удалить")
        waitGone("Отчёт")
        assertTrue(server().isEmpty())
    }

    @Test fun longPressFocusesTaskInChat() {
        val id = withTask()
        rule.onNodeWithText("Отчёт").performTouchInput { longClick() }
        // A long press must both switch the tab to Dialog and set focusId to this task's id.
        until { vm().tab == Tab.Dialog && vm().focusId == id }
    }

    @Test fun serverRefusalPings() {
        signedIn(); launch(); waitText("Предложено · 0")
        // A task the server doesn't know (the board's list is left alone: the resume tick reloads it).
        val vm = vm()
        // openSheet runs on the UI thread because view-model state drives the composition.
        rule.runOnUiThread { vm.openSheet(PlanTask(987654, "Призрак", "idea", "2", "", "", "", fact = "", space = "company")) }
        click("В работе")
        waitText("Не сохранилось")
        // After the refusal the sheet's task keeps its old column "idea", so a failed move changes
        // nothing locally.
        assertEquals("idea", vm.sheetTask?.col)
    }
}
