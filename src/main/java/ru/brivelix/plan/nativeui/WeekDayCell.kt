/*
 * Renders one day of a week list as a rounded card whose header holds the weekday name, the date
 * and a task count, followed by one row per task or a dash when the day has none. The card's date
 * comes from the start date plus the item index, and its tasks come from vm.tasksOn. Taps on the
 * card, on a checkbox or on a task title go to dayClick, toggleDone and openTask respectively.
 */
package ru.brivelix.plan.nativeui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * start is the date shown at index 0, and today decides which card gets the accent border.
 */
private class WeekDayCell(private val start: LocalDate, private val vm: PlanVm, private val today: LocalDate) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index 3 yields the date three days after start, so consecutive list items are
        // consecutive days.
        val day = start.plusDays(index.toLong())
        val dayTasks = vm.tasksOn(day)
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, if (day == today) C.accent else C.line, RoundedCornerShape(14.dp))
                .background(C.bg2)
                .clickable { dayClick(vm, day) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // The weekday name is picked by index, not by day.dayOfWeek, so index must be a
                // valid WEEK_NAMES position and start must fall on the day its first entry names.
                Text("${WEEK_NAMES[index]}, ${day.dayOfMonth}", Modifier.weight(1f),
                    color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(if (dayTasks.isEmpty()) "пусто" else "${dayTasks.size} дел",
                    color = C.muted, fontSize = 11.sp)
            }
            if (dayTasks.isEmpty()) {
                Text("—", color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            } else {
                dayTasks.forEach { t ->
                    val done = t.col == "done" || t.col == "verified"
                    // Done rows are drawn at 72% opacity, while their checkbox still toggles.
                    Row(Modifier.fillMaxWidth().padding(top = 5.dp).alpha(if (done) 0.72f else 1f),
                        verticalAlignment = Alignment.CenterVertically) {
                        Chk(done, { toggleDone(vm, t) }, 20.dp)
                        Spacer(Modifier.width(8.dp))
                        // The fixed 44dp width keeps titles aligned across rows, and a blank t0
                        // shows a dash instead.
                        Text(t.t0.ifBlank { "—" }, Modifier.width(44.dp),
                            color = C.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // The title's own clickable handles taps on it, so those open the task
                        // instead of triggering the card's dayClick.
                        Text(t.t, Modifier.weight(1f).clickable { openTask(vm, t) },
                            color = C.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
