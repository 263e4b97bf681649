package ru.brivelix.plan.nativeui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The goals tab: goals, milestones and subs kept by the server, milestone to calendar, discuss, spaces. */
class GoalsTest : PlanTestBase() {
    // A checkbox: clickable, with no text of its own (until ticked).
    private val chk = hasClickAction() and SemanticsMatcher("no text") {
        // Text fields and labelled icon buttons carry these properties, so they are excluded from
        // the match.
        SemanticsProperties.Text !in it.config && SemanticsProperties.EditableText !in it.config &&
            SemanticsProperties.ContentDescription !in it.config
    }

    // The view-model factory caches the first test's Application in a static; PlanVm would then read
    // that test's token. Dropping the cache before and after gives each test (and the next class) its own.

    private fun token() = Session(ApplicationProvider.getApplicationContext()).token

    // Launches and waits for the whole first load (voices come last), then opens the goals tab.
    private fun open() { launch(); click("Цели") }

    // Signs in with these goals on the server and opens the goals tab.
    private fun openWith(vararg goals: Goal) { signedIn(); PlanApi.putGoals(token(), goals.toList()); open() }

    @Test fun addsGoalMilestoneAndSubAndKeepsThem() {
        // No goals, so the server list for this account starts empty.
        openWith()
        click("Новая цель")
        type("Чего хочешь достичь", "Выпустить приложение")
        // The date field is found by its hint, which is itself an example date.
        type("2026-12-31", "2026-12-31")
        type("Зачем и как поймём, что готово", "В магазине")
        click("Добавить")
        type("Новая веха", "Бета")
        click("+")
        click("+ Подзадача")
        type("Подзадача", "Тестеры")
        click("+") // the sub's "+" comes before the milestone's
        waitText("Тестеры")
        // The first box is the milestone's, so the milestone becomes done and the sub stays open.
        rule.onAllNodes(chk)[0].performClick()
        until { PlanApi.goals(token()).singleOrNull()?.milestones?.singleOrNull()?.let { it.done && it.subs.size == 1 } == true }
        snapshot("goals")

        // Reopening the tab reloads from the server, which shows that goal, milestone and sub were
        // all kept.
        open()
        waitText("до 31 дек · В магазине"); waitText("Бета"); waitText("Тестеры")
        val g = vm().goals.single()
        assertEquals(listOf("Выпустить приложение", "company", "2026-12-31", "В магазине"), listOf(g.t, g.space, g.until, g.note))
        assertTrue(g.milestones.single().done && !g.milestones.single().subs.single().done)
        // goalTitlesFor must give three distinct keys here.
        assertEquals(3, goalTitlesFor(g).map { it.first }.toSet().size)
        assertEquals(g, PlanApi.goals(token()).single())
    }

    @Test fun milestoneGoesToCalendar() {
        // The second goal has an empty space and its milestone a set date; the first milestone has
        // no date.
        openWith(Goal(1, "Дом", "life", "", "Ремонт", listOf(GoalMile(2, "Кухня", "", false))),
            Goal(3, "Офис", "", "", "", listOf(GoalMile(4, "Переезд", "2026-09-01", false))))
        waitText("Переезд")
        rule.onAllNodesWithText("В календарь")[0].performClick()
        rule.onAllNodesWithText("В календарь")[1].performClick()
        until { vm().tasks.count { it.t.startsWith("Веха: ") } == 2 }
        val kept = PlanApi.tasks(token()).associateBy { it.t }
        val k = kept.getValue("Веха: Кухня")
        // A milestone with no date falls on today, and the task note is the goal title and the
        // goal note joined by a newline.
        assertEquals(listOf(iso(LocalDate.now()), "life", "todo", "Дом\nРемонт"), listOf(k.d, k.space, k.col, k.note))
        val p = kept.getValue("Веха: Переезд")
        // A goal with an empty space sends its milestone to company.
        assertEquals(listOf("2026-09-01", "company"), listOf(p.d, p.space))
        // The board holds exactly the tasks the server kept.
        assertEquals(kept.keys, vm().tasks.map { it.t }.toSet())
    }

    @Test fun discussOnSubFocusesTheChat() {
        openWith(Goal(1, "Язык", "life", "", "", listOf(GoalMile(2, "A2", "", false, subs = listOf(GoalSub(3, "Сто слов", "", false))))))
        waitText("Сто слов")
        rule.onAllNodesWithText("Обсудить")[2].performClick() // goal, milestone, sub
        until { vm().tab == Tab.Dialog }
        assertEquals(GoalFocus("sub", 3, "Сто слов"), vm().goalFocus)
    }

    @Test fun spaceFilterShowsThatSpaceOnlyAndAddsThere() {
        openWith(Goal(1, "Релиз", "company", "", "", emptyList()), Goal(2, "Марафон", "life", "", "", emptyList()))
        waitText("Релиз"); waitText("Марафон")
        // Picking a space hides goals from other spaces, and new goals are then added to that
        // space.
        click("Жизнь")
        waitGone("Релиз"); waitText("Марафон")
        click("Новая цель"); type("Чего хочешь достичь", "Отпуск"); click("Добавить")
        waitText("Отпуск")
        until { PlanApi.goals(token()).any { it.t == "Отпуск" && it.space == "life" } }
        click("Работа")
        waitGone("Марафон"); waitGone("Отпуск"); waitText("Релиз")
    }

    @Test fun blankGoalTitleAddsNothing() {
        openWith()
        click("Новая цель")
        type("2026-12-31", "2026-12-31")
        click("Добавить")
        waitText("Впиши цель")
        // A blank title shows the prompt and saves nothing, either locally or on the server.
        assertTrue(vm().goals.isEmpty() && PlanApi.goals(token()).isEmpty())
    }
}
