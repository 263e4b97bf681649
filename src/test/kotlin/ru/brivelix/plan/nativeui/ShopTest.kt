/*
 * Exercises the shopping lists through the "Покупки" tab: items go in through the text field, then
 * the stub's shop document is polled with PlanApi until it matches.
 */
package ru.brivelix.plan.nativeui

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** Shopping jobs through the Shop tab, each kept by the stand-in server. */
class ShopTest : PlanTestBase() {
    private fun token() = Session(ApplicationProvider.getApplicationContext()).token
    /**
     * Takes the first list of the given kind; a kind with no list yet gives no items.
     */
    private fun items(kind: String = "life") = PlanApi.shop(token()).firstOrNull { it.kind == kind }?.items.orEmpty()

    private fun add(text: String) { type("Молоко, визитки, домен…", text); click("+") }

    @Test fun fieldAddsOneItemPerNameAndBlankAddsNothing() {
        signedIn(); launch(); click("Покупки")
        // Names are split on commas, trimmed and blank pieces dropped, so "Молоко, хлеб ,  "
        // yields exactly two items.
        add("Молоко, хлеб ,  "); waitText("хлеб")
        until { items().map { it.t } == listOf("Молоко", "хлеб") }
        // With the field empty, "+" must add nothing, so the count stays at 2.
        click("+"); rule.waitForIdle()
        assertEquals(2, vm().shopList.items.size)
        click("Работа"); waitText("Пока пусто")
        add("Визитки"); until { items("company").map { it.t } == listOf("Визитки") }
        assertEquals(2, items().size)
    }

    @Test fun sheetSavesAndDeletes() {
        signedIn(); launch(); click("Покупки")
        add("Молоко"); click("Молоко")
        type("2 л, 200 шт.", "2 л"); click("Сохранить")
        until { items().single().qty == "2 л" }
        click("Молоко"); click("Удалить")
        until { items().isEmpty() }
    }

    @Test fun boughtItemsStayOutOfTheCalendarTask() {
        signedIn(); launch(); click("Покупки")
        add("Молоко, хлеб, сыр"); waitText("сыр")
        // Once хлеб is marked bought, only Молоко and сыр may reach the task title and its
        // checklist note.
        vm().toggleBought(vm().shopList.items.first { it.t == "хлеб" }.id)
        until { items().first { it.t == "хлеб" }.bought }
        click("В календарь: заказать / забрать"); waitText("В календаре на сегодня")
        val t = PlanApi.tasks(token()).single()
        assertEquals("Заказать / забрать: Молоко, сыр", t.t)
        assertEquals("☐ Молоко\n☐ сыр", t.note)
        assertEquals(iso(LocalDate.now()) to "life", t.d to t.space)
    }
}
