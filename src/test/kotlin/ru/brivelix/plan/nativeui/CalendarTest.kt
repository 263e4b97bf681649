/*
 * Checks the Cal tab: the order of the day's agenda, the "Расставить" action that fills in morning
 * start times, arrow moves by mode, and the done checkbox on a picked day. Tasks are seeded
 * through PlanApi.addTask before launch. The tests then compare the order of texts on screen with
 * fields that PlanApi.tasks reads back from the server.
 */
package ru.brivelix.plan.nativeui

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Calendar jobs through the Cal tab, against the stand-in server. */
class CalendarTest : PlanTestBase() {
    /**
     * JUnit makes a new instance per test, so today is read once at the start of each test.
     */
    private val today = LocalDate.now()
    private fun token() = Session(ApplicationProvider.getApplicationContext()).token
    /**
     * first throws if no task has that title, so titles stay unique within a test.
     */
    private fun serverTask(title: String) = PlanApi.tasks(token()).first { it.t == title }

    @Test fun agendaByStartTimeAndPlanDayGivesMorningSlotsByPriority() {
        signedIn()
        // Arguments after the title and space are the column, the priority and the ISO date; t0 is
        // the start time.
        PlanApi.addTask(token(), "Позже", "company", "todo", "2", iso(today), t0 = "15:00")
        PlanApi.addTask(token(), "Раньше", "company", "todo", "2", iso(today), t0 = "08:30")
        PlanApi.addTask(token(), "Мелочь", "life", "todo", "3", iso(today))
        PlanApi.addTask(token(), "Срочное", "company", "todo", "1", iso(today))
        PlanApi.addTask(token(), "Завтрашнее", "company", "todo", "1", iso(today.plusDays(1)))
        launch(); click("Календарь"); waitText("Срочное")
        val s = screenTexts()
        // Timed tasks come first in time order, 08:30 before 15:00, and untimed ones follow.
        assertTrue(s.indexOf("Раньше") < s.indexOf("Позже") && s.indexOf("Позже") < s.indexOf("Мелочь"))
        assertTrue("Завтрашнее" !in s)
        click("Расставить"); waitText("Поставил слоты на утро")
        // Only today's untimed tasks get slots, taken in priority order: "Срочное" (1) gets 09:00
        // and "Мелочь" (3) gets 10:00. The timed task and tomorrow's task keep what they had.
        assertEquals("09:00", serverTask("Срочное").t0)
        assertEquals("10:00", serverTask("Мелочь").t0)
        assertEquals("", serverTask("Завтрашнее").t0)
        assertEquals("15:00", serverTask("Позже").t0)
    }

    @Test fun arrowsMoveByModeAndTodayReturns() {
        signedIn()
        PlanApi.addTask(token(), "Ранняя", "company", "todo", "2", iso(today), t0 = "06:30")
        // "9:15" has no leading zero, and the day view must still list the task.
        PlanApi.addTask(token(), "Без нуля", "company", "todo", "2", iso(today), t0 = "9:15")
        launch(); click("Календарь")
        // The calendar opens in month mode, so "›" moves one month.
        waitText(fmtMonth(today)); click("›"); waitText(fmtMonth(today.plusMonths(1)))
        click("Сегодня"); click("День"); waitText(dayStr(today))
        assertTrue(screenTexts().containsAll(listOf("06:00", "Ранняя", "Без нуля")))
        click("›"); waitText(dayStr(today.plusDays(1)))
        click("Неделя"); click("‹")
        // In week mode "‹" moves back seven days from the cursor, which was tomorrow, giving today
        // + 1 − 7 days.
        assertEquals(today.plusDays(1).minusWeeks(1), vm().calCursor)
        click("Сегодня"); assertEquals(today, vm().selectedDay)
    }

    @Test fun pickedDayShowsItsAgendaAndCheckboxTogglesDone() {
        signedIn()
        // The 28th exists in every month; the 27th is used when today is the 28th, so the picked
        // day is never today.
        val t = PlanApi.addTask(token(), "Отчёт", "company", "todo", "2", iso(today.withDayOfMonth(if (today.dayOfMonth == 28) 27 else 28)))
        launch(); click("Календарь")
        // Taps the day cell by its number, taken from the date's last two characters: "…-28" gives
        // 28.
        click("${t.d.takeLast(2).toInt()}"); waitText("Отчёт")
        vm().toggleDone(t.id)
        until { serverTask("Отчёт").col == "done" }
        waitText("Сделано")
        vm().toggleDone(t.id)
        until { serverTask("Отчёт").col == "todo" }
    }
}
