package ru.brivelix.plan.nativeui

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

/**
 * Вспомогательные функции дат/времени.
 */

private val MONTH_SHORT = listOf("янв","фев","мар","апр","мая","июн","июл","авг","сен","окт","ноя","дек")
private val MONTH_FULL = listOf("январь","февраль","март","апрель","май","июнь","июль","август","сентябрь","октябрь","ноябрь","декабрь")
val WEEK_LABELS = listOf("Пн","Вт","Ср","Чт","Пт","Сб","Вс")
val WEEK_NAMES = listOf("понедельник","вторник","среда","четверг","пятница","суббота","воскресенье")

fun iso(d: LocalDate): String = d.toString()
/** «суббота, 23 мая» */
fun fmtDate(d: LocalDate = LocalDate.now()): String {
    // DayOfWeek value runs Monday=1..Sunday=7, so value % 7 maps Sunday to 0, matching this
    // Sunday-first list.
    val wd = listOf("воскресенье","понедельник","вторник","среда","четверг","пятница","суббота")
    return "${wd[d.dayOfWeek.value % 7]}, ${d.dayOfMonth} ${MONTH_SHORT[d.monthValue - 1]}"
}
/** «Сб, 23 мая 2026» */
fun dayStr(d: LocalDate): String {
    val wd = listOf("Вс","Пн","Вт","Ср","Чт","Пт","Сб")
    return "${wd[d.dayOfWeek.value % 7]}, ${d.dayOfMonth} ${MONTH_SHORT[d.monthValue - 1]} ${d.year}"
}
/** «Май 2026» */
fun fmtMonth(d: LocalDate): String {
    val m = MONTH_FULL[d.monthValue - 1].replaceFirstChar { it.titlecase() }
    return "$m ${d.year}"
}
fun shortDate(s: String): String {
    val p = s.split("-")
    if (p.size < 3) return s
    // Expects ISO "yyyy-MM-dd": "2026-05-03" gives "3 мая"; a bad month number falls back to the
    // raw text.
    val mi = p[1].toIntOrNull()?.minus(1) ?: return s
    val d = p[2].toIntOrNull()?.toString() ?: p[2]
    return "$d ${MONTH_SHORT.getOrElse(mi) { p[1] }}"
}
fun mondayOf(d: LocalDate): LocalDate = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/**
 * Returns 99 when no hour parses, so such entries sort after every real hour.
 */
fun hourOf(t0: String): Int = t0.split(":").firstOrNull()?.toIntOrNull() ?: 99
fun nowMinutes(): Pair<Int, Int> { val t = LocalTime.now(); return t.hour to t.minute }

/**
 * Локальный парсер дат: «завтра», «послезавтра», «в ср», «15.06», «15/06».
 * Возвращает null, если дата не распознана или недопустима.
 */
fun parseDateText(s: String): LocalDate? {
    val t = s.lowercase()
    val today = LocalDate.now()
    if (t.contains("послезавтра")) return today.plusDays(2)
    // Checked after "послезавтра" because that word contains "завтра" and would otherwise resolve
    // one day early.
    if (t.contains("завтра")) return today.plusDays(1)
    if (t.contains("сегодня")) return today
    val words = t.split(Regex("""[^\p{L}]+"""))
    for ((i, name) in WEEK_NAMES.withIndex()) {
        // Matches on the first three letters ("среду") or the two-letter short name as a word ("в ср");
        // the first weekday in list order wins.
        if (t.contains(name.take(3)) || WEEK_LABELS[i].lowercase() in words) {
            val target = DayOfWeek.of(i + 1)
            var d = today.with(TemporalAdjusters.nextOrSame(target))
            // день недели совпал с сегодняшним, а «сегодня» не указано — берём следующую неделю
            if (d == today && !t.contains("сегодня")) d = today.with(TemporalAdjusters.next(target))
            return d
        }
    }
    // Day comes first: "15.06" is 15 June; a year after the pair is ignored.
    val m = Regex("""(\d{1,2})[./-](\d{1,2})""").find(t)
    if (m != null) {
        val day = m.groupValues[1].toIntOrNull() ?: return null
        val mo = m.groupValues[2].toIntOrNull() ?: return null
        // Always uses the current year, so a past date is not rolled forward; invalid combos like
        // 31.02 give null.
        return runCatching { LocalDate.of(today.year, mo, day) }.getOrNull()
    }
    return null
}

/** Парсит текстовое время → "HH:MM" (часы 0-23). "" если не распознано. */
fun parseTime(s: String): String {
    // Takes the first number in the text; minutes are not range-checked, so "10:75" yields
    // "10:75".
    val r = Regex("""(?:в\s+)?(\d{1,2})(?:[:.](\d{2}))?""")
    val m = r.find(s.lowercase()) ?: return ""
    val h = m.groupValues[1].toIntOrNull() ?: return ""
    val min = m.groupValues[2].toIntOrNull() ?: 0
    if (h !in 0..23) return ""
    return "%02d:%02d".format(h, min)
}
