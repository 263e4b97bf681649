/*
 * Draws one hour slot of a day timeline inside a lazy list: a time label, a bottom divider, the
 * tasks that fall in that hour and, for the current hour of today, a marker line with a dot. Each
 * call to invoke looks up the hour at the given index in items and filters timed down to that
 * hour's tasks. The row is a fixed 44dp tall.
 */
package ru.brivelix.plan.nativeui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * nowH and nowM are read only when today is true, and then only in the row whose hour equals nowH.
 */
internal class DayHourRow(
    private val items: List<Int>,
    private val timed: List<PlanTask>,
    private val today: Boolean,
    private val nowH: Int,
    private val nowM: Int,
    private val vm: PlanVm,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items. h drives both the label and the task filter.
        val h = items[index]
        // The whole timed list is rescanned on each composition of this row, keeping only the
        // tasks whose t0 gives hourOf equal to h.
        val hourTasks = timed.filter { hourOf(it.t0) == h }
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The label is zero-padded to two digits, so h = 7 shows "07:00". Its fixed 40dp width
            // with right alignment keeps every label's right edge in the same place.
            Text(
                "%02d:00".format(h),
                modifier = Modifier.width(40.dp).padding(top = 4.dp),
                color = C.muted,
                fontSize = 11.sp,
                textAlign = TextAlign.Right,
            )
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier
                    .weight(1f)
                    .height(44.dp)
                    .padding(top = 2.dp, bottom = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // This divider is drawn first, so the task column that follows is painted over it.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(C.line.copy(alpha = 0.55f)),
                )
                Column(verticalArrangement = Arrangement.Top) {
                    hourTasks.forEach { t -> EvRow(t, vm) }
                }
                // current-time marker, shifted down by the elapsed part of the hour
                if (today && nowH == h) {
                    // This maps the minute onto 40dp. For example, nowM = 30 gives 20dp and nowM =
                    // 45 gives 30dp.
                    val y = (nowM / 60f * 40).dp
                    Box(
                        Modifier
                            .align(Alignment.TopStart)
                            .offset(y = y)
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(C.warn),
                    ) {
                        // The 8dp circle is shifted by (-4, -3), which puts its center at x = 0, y
                        // = 1. That is the middle of the 2dp line's left end.
                        Box(
                            Modifier
                                .offset(x = (-4).dp, y = (-3).dp)
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(C.warn),
                        )
                    }
                }
            }
        }
    }
}
