/*
 * Draws the calendar screen from PlanVm state: a navigation bar and a Month/Week/Day switch at the
 * top, then the view chosen by vm.calMode filling the rest. Navigation and mode changes only call
 * view-model methods (shiftCal, calToday, goCalMode, pickDay), and the views read calCursor,
 * selectedDay and calMode back to decide what to draw. Each view gets its tasks one date at a time
 * through vm.tasksOn and draws every task with EvRow. Through EvRow, taps, long presses and
 * checkbox toggles go back to the view model.
 */
package ru.brivelix.plan.nativeui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// ────────────────────────────────────────────────────────────────────────────
// КАЛЕНДАРЬ (mode + нав + месяц/неделя/день).
// ════════════════════════════════════════════════════════════════════════════

private val smallShape = RoundedCornerShape(9.dp)

@Composable
fun CalendarView(vm: PlanVm) {
    Column(Modifier.fillMaxSize()) {
        // Навигация
        Row(
            Modifier.fillMaxWidth().padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Steps backward with shiftCal(-1); the matching forward arrow below passes 1, so the
            // view model alone decides what one step means in each mode.
            Text("‹", color = C.text, fontSize = 22.sp,
                modifier = Modifier.size(36.dp).clickable { vm.shiftCal(-1) }.padding(6.dp),
                textAlign = TextAlign.Center)
            Text(
                text = if (vm.calMode == CalMode.Day) dayStr(vm.selectedDay) else fmtMonth(vm.calCursor),
                modifier = Modifier.weight(1f),
                color = C.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text("›", color = C.text, fontSize = 22.sp,
                modifier = Modifier.size(36.dp).clickable { vm.shiftCal(1) }.padding(6.dp),
                textAlign = TextAlign.Center)
            Text("Сегодня", color = C.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { vm.calToday() }.padding(8.dp))
        }

        // Mode-row
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            ModeBtn("Месяц", vm.calMode == CalMode.Month) { vm.goCalMode(CalMode.Month) }
            Spacer(Modifier.width(4.dp))
            ModeBtn("Неделя", vm.calMode == CalMode.Week) { vm.goCalMode(CalMode.Week) }
            Spacer(Modifier.width(4.dp))
            ModeBtn("День", vm.calMode == CalMode.Day) { vm.goCalMode(CalMode.Day) }
        }

        // weight(1f) gives the chosen view all height left under the two header rows, which is
        // what lets MonthCal split that space between grid and agenda.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (vm.calMode) {
                CalMode.Month -> MonthCal(vm)
                CalMode.Week -> WeekCal(vm)
                CalMode.Day -> DayCal(vm)
            }
        }
    }
}

@Composable
private fun ModeBtn(label: String, on: Boolean, onClick: () -> Unit) {
    // The active button gets the accent brush fill; an inactive one gets a 1dp line border over
    // bg2, so the two states differ in both fill and outline.
    val mod = if (on) Modifier.background(accentBrush(), smallShape) else Modifier
        .border(1.dp, C.line, smallShape).background(C.bg2, smallShape)
    Box(
        mod.clip(smallShape).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(label, color = if (on) C.ink else C.muted, fontSize = 12.sp,
            fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun MonthCal(vm: PlanVm) {
    Column(Modifier.fillMaxSize()) {
        // Шапка недели (Пн-Вс)
        Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
            Row(Modifier.fillMaxWidth()) {
                WEEK_LABELS.forEach { lab ->
                    Text(lab, modifier = Modifier.weight(1f).padding(bottom = 4.dp),
                        color = C.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center)
                }
            }
            // Сетка
            val first = vm.calCursor.withDayOfMonth(1)
            // dayOfWeek.value runs Mon=1..Sun=7, so a month starting on Wednesday gets 3 - 1 = 2
            // leading blank cells before day 1.
            val pad = first.dayOfWeek.value - 1 // Mon=1..Sun=7 → offset
            val dim = vm.calCursor.lengthOfMonth()
            // Read on every composition in the device's default zone, so the today highlight moves
            // to the new date on the next recomposition after midnight.
            val today = LocalDate.now()
            // null marks a blank cell; numbers are days of the cursor's month.
            val cells = buildList<Int?> {
                repeat(pad) { add(null) }
                for (d in 1..dim) add(d)
                // Trailing blanks fill the last row, so chunked(7) always yields full rows and the
                // weighted cells line up with the seven header labels; e.g. a 30-day month with
                // pad 2 has 32 cells, padded to 35, giving 5 rows.
                while (size % 7 != 0) add(null)
            }
            cells.chunked(7).forEach { row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEach { d ->
                        Box(Modifier.weight(1f).height(46.dp), contentAlignment = Alignment.TopCenter) {
                            if (d != null) {
                                // The day number is rebuilt into a full date on the cursor's
                                // month, so selection and today checks compare whole dates, not
                                // just day numbers.
                                val date = vm.calCursor.withDayOfMonth(d)
                                val isToday = date == today
                                val isSelected = date == vm.selectedDay
                                // tasksOn is called once per real day cell, up to 31 times per
                                // composition of the grid.
                                val items = vm.tasksOn(date)
                                Column(
                                    Modifier.clickable { vm.pickDay(date) },
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Box(
                                        Modifier.size(28.dp).clip(CircleShape).let {
                                            // isToday is tested first, so when today is also the
                                            // selected day it shows the solid accent disc and not
                                            // the selection ring.
                                            when {
                                                isToday -> it.background(C.accent)
                                                isSelected -> it.background(C.card2)
                                                    .border(1.5.dp, C.accent, CircleShape)
                                                else -> it
                                            }
                                        },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text("$d",
                                            color = if (isToday) C.ink else C.text,
                                            fontSize = 13.sp, fontWeight = if (isToday) FontWeight.ExtraBold else FontWeight.SemiBold)
                                    }
                                    Row(Modifier.height(6.dp).padding(top = 1.dp),
                                        horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                        // At most three dots are drawn whatever the task count;
                                        // the rest are only visible in the agenda below.
                                        items.take(3).forEach { t ->
                                            Box(Modifier.size(4.dp).clip(CircleShape).background(dotColor(t)))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // нижняя agenda выбранного дня
        Agenda(vm, Modifier.weight(1f))
    }
}

private fun dotColor(t: PlanTask): Color = when {
    // Overdue column or priority "1" gives the warning colour, priority "2" the accent, anything
    // else (including an empty p) blue; p is compared as a string.
    t.col == "overdue" || t.p == "1" -> C.warn
    t.p == "2" -> C.accent
    else -> C.blue
}

@Composable
private fun Agenda(vm: PlanVm, modifier: Modifier = Modifier) {
    val day = vm.selectedDay
    // One list feeds both the count in the header and the rows, so the two always agree; the count
    // is left off for an empty day.
    val sel = vm.tasksOn(day)
    Column(modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(dayStr(day) + (if (sel.isNotEmpty()) " · ${sel.size}" else ""),
                color = C.text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f))
            // Hands off to vm.planDay() with no arguments, so which day it plans is up to the view
            // model.
            Box(Modifier.clip(smallShape).border(1.dp, C.line, smallShape)
                .background(C.bg2).clickable { vm.planDay() }
                .padding(horizontal = 8.dp, vertical = 5.dp)) {
                Text("Расставить", color = C.accent, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(8.dp))
        if (sel.isEmpty()) {
            Text("Нет дел на этот день", modifier = Modifier.fillMaxWidth().padding(24.dp),
                color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keys must be unique within the LazyColumn; two tasks with the same id in one
                // day's list would give duplicate keys, which LazyColumn rejects at runtime.
                items(sel, key = { "a_${it.id}" }) { t ->
                    EvRow(t, vm)
                }
            }
        }
    }
}

@Composable
private fun WeekCal(vm: PlanVm) {
    // The week is always seven consecutive dates from mondayOf(vm.calCursor), row i being start +
    // i for i in 0..6; selectedDay does not move it.
    val start = mondayOf(vm.calCursor)
    val today = LocalDate.now()
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(7) { i ->
            val d = start.plusDays(i.toLong())
            val isToday = d == today
            val items = vm.tasksOn(d)
            Column(Modifier.fillMaxWidth()) {
                Text(dayStr(d) + (if (items.isNotEmpty()) " · ${items.size}" else ""),
                    color = if (isToday) C.accent else C.text,
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                if (items.isEmpty()) {
                    Text("—", color = C.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
                } else {
                    // A day's tasks are laid out eagerly inside its single lazy item, so only the
                    // seven day blocks are lazy, not individual tasks.
                    items.forEach { t ->
                        EvRow(t, vm)
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCal(vm: PlanVm) {
    val d = vm.selectedDay
    val all = vm.tasksOn(d)
    // A task whose t0 gives no hour 0–23 (blank or unreadable) goes under "ЗА ДЕНЬ"; the rest go to
    // the hourly grid.
    val (timed, untimed) = all.partition { hourOf(it.t0) in 0..23 }
    val isToday = d == LocalDate.now()
    // Only the hour is used below to mark the current row.
    val (nowH, nowMin) = nowMinutes()
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp)) {
        if (untimed.isNotEmpty()) {
            item {
                Text("ЗА ДЕНЬ", color = C.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
            // The "u_" prefix keeps these keys apart from anything else keyed in this LazyColumn.
            items(untimed, key = { "u_${it.id}" }) { t -> EvRow(t, vm) }
            item { Spacer(Modifier.height(12.dp)) }
        }
        // Часы 07:00 → 21:00, шире — если задача раньше или позже
        val byHour = timed.groupBy { hourOf(it.t0) }
        // The grid spans at least 07–21 and stretches to reach any timed task; e.g. tasks at 6 and
        // 23 give 6..23, while no timed tasks give the default 15 rows 7..21.
        val hours = (minOf(7, byHour.keys.minOrNull() ?: 7)..maxOf(21, byHour.keys.maxOrNull() ?: 21)).toList()
        items(hours) { h ->
            val h0 = "%02d:00".format(h)
            // The match is on the hour before ":", so "09:30" and "9:30" both land in the 9 row.
            val perHour = byHour[h].orEmpty()
            // The current-hour marker appears only when the shown day is today; on other days nowH
            // is ignored.
            val isCurHour = isToday && h == nowH
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(42.dp).height(28.dp), contentAlignment = Alignment.CenterStart) {
                    Text(h0 + (if (isCurHour) " ●" else ""),
                        color = if (isCurHour) C.accent else C.muted,
                        fontSize = 11.sp, fontWeight = if (isCurHour) FontWeight.Bold else FontWeight.SemiBold)
                }
                Column(Modifier.weight(1f)) {
                    perHour.forEach { t -> EvRow(t, vm) }
                }
            }
            // Drawn as its own line after the row, indented 50dp so it starts to the right of the
            // 42dp hour-label box and sits under that hour's tasks.
            if (isCurHour) {
                Box(Modifier.fillMaxWidth().padding(start = 50.dp, top = 4.dp).height(2.dp)
                    .background(C.accent))
            }
        }
    }
}

@Composable
fun EvRow(t: PlanTask, vm: PlanVm) {
    // Both "done" and "verified" count as done, dimming the whole row to 0.72 alpha and setting
    // the checkbox state.
    val done = t.col == "done" || t.col == "verified"
    val barColor = when {
        t.col == "overdue" || t.p == "1" -> C.warn
        else -> C.accent
    }
    // Human-readable название колонки вместо её ключа t.col.
    val colLabel = COLS.firstOrNull { it.k == t.col }?.label ?: t.col
    Row(Modifier.fillMaxWidth().padding(top = 4.dp).alpha(if (done) 0.72f else 1f)
        .clip(RoundedCornerShape(10.dp))
        .background(C.card)
        .pointerInput(t.id) {
            detectTapGestures(
                onTap = { vm.openSheet(t) },
                onLongPress = { vm.openTask(t) },
            )
        },
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(3.dp).height(44.dp).background(barColor))
        Box(Modifier.padding(start = 8.dp, top = 8.dp)) {
            // Toggling passes only the id, so the view model resolves which task changes.
            Chk(done, { vm.toggleDone(t.id) }, 24.dp)
        }
        Column(Modifier.padding(start = 8.dp, top = 8.dp, end = 10.dp, bottom = 8.dp).weight(1f)) {
            Text(t.t, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The time prefix is dropped when t0 is blank, and overdue adds a warning mark; e.g.
            // t0 "10:00" in the overdue column reads "10:00 · <label> ⚠", and a blank t0 in
            // another column reads just the label.
            Text(
                "${if (t.t0.isNotBlank()) t.t0 + " · " else ""}$colLabel${if (t.col == "overdue") " ⚠" else ""}",
                color = C.muted, fontSize = 11.sp)
        }
    }
}
