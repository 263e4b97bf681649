/*
 * Covers the chat tab: sending text, answering the planner's asks, filing a task when the dialog
 * fails, task focus, and how PlanApi.dialog reads a plain JSON reply versus an SSE error. Most
 * tests go through the UI against the stub and set stub.dialogDown to make the dialog fail. The
 * last test starts its own HttpServer and points the plan.base property at it. It then restores
 * stub.base, so later tests reach the stub again.
 */
package ru.brivelix.plan.nativeui

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chat tab: sending, the planner's asks, the fallback when the planner is down, the focus. */
class ChatTest : PlanTestBase() {
    // Waits for the start-up load (voices come last), so its task list cannot land over the chat's.
    private fun openChat() { signedIn(); launch(); click("Чат") }
    /**
     * Types into the message field and taps the send arrow.
     */
    private fun say(text: String) { type("Сообщение…", text); click("↑") }

    @Test fun sendsTextAndShowsTheReply() {
        openChat()
        say("   ")
        // A whitespace-only message must leave the chat empty.
        assertTrue(vm().chat.isEmpty())
        say("позвонить маме")
        waitText("Принял: позвонить маме")
        assertTrue("позвонить маме" in screenTexts())
        // Besides the reply, the message must show up as a task in the "idea" column.
        until { vm().tasks.any { it.t == "позвонить маме" && it.col == "idea" } }
        snapshot("chat")
    }

    @Test fun pickingAnOptionAnswersTheAsk() {
        openChat()
        say("созвон с командой?")
        waitText("Когда удобнее?")
        // Taps the option button the ask offered, not a calendar control.
        click("Сегодня")
        waitText("Принял: Когда удобнее — Сегодня")
        assertTrue("Когда удобнее — Сегодня" in screenTexts())
        // The message that carried the ask is marked answered.
        assertTrue(vm().chat.first { it.ask.isNotEmpty() }.askDone)
        snapshot("chat-ask")
    }

    @Test fun plannerDownFilesTheTextAsATask() {
        openChat()
        val today = LocalDate.now(); val tomorrow = today.plusDays(1)
        // next is strictly after today, so on a Wednesday this gives the Wednesday a week ahead.
        val wed = today.with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY))
        stub.dialogDown = true
        try {
            say("купить хлеб завтра в 18:30")
            // The fallback capitalises the text and reads "завтра" as tomorrow's date and "18:30"
            // as the start time.
            waitText("Записал в дела: Купить хлеб завтра в 18:30, ${shortDate(iso(tomorrow))} в 18:30")
            say("позвонить врачу")
            waitText("Записал в дела: Позвонить врачу")
            // Text with no date word is filed for today with no time.
            assertTrue("Планировщик не ответил. Записал в дела: Позвонить врачу, ${shortDate(iso(today))}" in screenTexts())
            say("встреча в ср")
            waitText("Записал в дела: Встреча в ср, ${shortDate(iso(wed))}")
        } finally { stub.dialogDown = false }
        val kept = PlanApi.tasks(vm().token)
        assertTrue(kept.any { it.t == "Купить хлеб завтра в 18:30" && it.d == iso(tomorrow) && it.t0 == "18:30" })
        // With no time in the text, the stored start time is empty.
        assertTrue(kept.any { it.t == "Позвонить врачу" && it.d == iso(today) && it.t0 == "" })
    }

    @Test fun openedTaskIsTheFocusUntilCleared() {
        openChat()
        say("отчёт за май")
        until { vm().tasks.any { it.t == "отчёт за май" } }
        // openTask is called on the view model directly; the chat must then show the focus banner.
        vm().openTask(vm().tasks.first { it.t == "отчёт за май" })
        waitText("Фокус: отчёт за май")
        click("✕")
        waitGone("Фокус:")
        // Tapping ✕ must both hide the banner and clear focusId.
        assertNull(vm().focusId)
    }

    @Test fun dialogReadsPlainJsonAndFailsOnAnSseError() {
        // Port 0 lets the system choose a free port, read back from srv.address.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") { ex ->
            val sse = ex.requestBody.readBytes().toString(Charsets.UTF_8).contains("\"text\":\"sse\"")
            val body = (if (sse) "event: error\ndata: {\"error\":\"llm\"}\n\n"
                else """{"say":"Готово","ask":[{"id":"a","q":"Где?","options":["Дом","Офис"]}]}""").toByteArray()
            ex.responseHeaders.set("Content-Type", if (sse) "text/event-stream" else "application/json")
            // The length is sent up front, since the whole body is already built.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
        }
        srv.start()
        // Sends PlanApi calls to this server through the same property the base class set to the
        // stub.
        System.setProperty("plan.base", "http://127.0.0.1:${srv.address.port}")
        try {
            val o = PlanApi.dialog("t", "json", "planner", emptyList(), "normal", null, "all")
            assertEquals("Готово", o.optString("say"))
            // parseAsk turns the ask array into ChatAsk values with id, question and options in
            // order.
            assertEquals(listOf(ChatAsk("a", "Где?", listOf("Дом", "Офис"))), PlanApi.parseAsk(o))
            val e = runCatching { PlanApi.dialog("t", "sse", "planner", emptyList(), "normal", null, "all") }.exceptionOrNull()
            // Even with status 200, an SSE error event must make dialog throw ApiErr.
            assertTrue(e is ApiErr)
        } finally { System.setProperty("plan.base", stub.base); srv.stop(0) }
    }
}
