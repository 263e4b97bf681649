package ru.brivelix.plan.stub

import java.io.ByteArrayOutputStream
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

// Stand-in sign-in providers: no Google/VK/Yandex sign-in here, every provider reports off.
internal fun providersJson() = JSONObject().put("google", false).put("vk", false).put("yandex", false)

// Stand-in e-mail outbox: nothing is mailed, codes stay in memory and are printed to System.out.
internal class Outbox {
    private val last = HashMap<String, String>()
    private val open = HashMap<String, String>()

    fun send(email: String) {
        val code = (100000..999999).random().toString()
        last[email] = code; open[email] = code
        println("[stub mail] $email: code $code")
    }

    fun last(email: String): String? = last[email]

    /** True if [code] is the last code sent to [email] and not used yet; a matching code is used up. */
    fun take(email: String, code: String) = (open[email] == code.trim()).also { if (it) open.remove(email) }
}

// Stand-in billing: takes no payment and never marks an account paid, it only shows this notice.
internal fun payPageHtml() = ("<!doctype html><meta charset=\"utf-8\"><title>Оплата</title>" +
    "<p>Это заглушка оплаты для тестов: деньги не списываются, подписка не включается.</p>").toByteArray()

// Stand-in speech synthesis: no voice, a quiet 440 Hz tone (8 kHz, 8-bit mono), ~60 ms per character.
internal fun voicesJson() = JSONObject().put("voices", JSONArray()
    .put(JSONObject().put("id", "alena").put("label", "Алёна"))
    .put(JSONObject().put("id", "filipp").put("label", "Филипп"))
    .put(JSONObject().put("id", "jane").put("label", "Джейн")))

internal fun toneWav(chars: Int): ByteArray {
    val n = chars * 480
    val out = ByteArrayOutputStream(44 + n)
    fun le(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xFF) }
    out.write("RIFF".toByteArray()); le(36 + n, 4); out.write("WAVEfmt ".toByteArray())
    le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(8000, 4); le(1, 2); le(8, 2)
    out.write("data".toByteArray()); le(n, 4)
    for (i in 0 until n) out.write(128 + (6 * sin(i * 2 * Math.PI * 440 / 8000)).toInt())
    return out.toByteArray()
}

// Stand-in planner: no language model, it files the text as a new idea and says so.
internal fun plannerSay(text: String) = "Принял: $text. Добавил в идеи."

internal fun plannerRole(who: String) = if (who in setOf("planner", "assistant", "controller")) who else "planner"

internal fun plannerAsk(text: String): JSONArray = if (!text.trim().endsWith("?")) JSONArray()
    else JSONArray().put(JSONObject().put("id", "q1").put("q", "Когда удобнее?").put("options", JSONArray().put("Сегодня").put("Завтра")))
