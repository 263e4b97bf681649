/*
 * Turns a goal milestone into a task titled "Веха: " plus the milestone text.
 */
package ru.brivelix.plan.nativeui

import java.time.LocalDate

internal suspend fun createMileTask(vm: PlanVm, m: GoalMile, g: Goal): PlanTask {
                    // Any goal space other than "life" becomes "company".
                    val sp = if (g.space == "life") "life" else "company"
                    // A blank milestone date falls back to today's iso date, and a non-blank goal
                    // note is appended to the goal title after a newline.
                    return PlanApi.addTask(
                        vm.token,
                        "Веха: ${m.t}",
                        sp,
                        "todo",
                        "2",
                        m.d.ifBlank { iso(LocalDate.now()) },
                        g.t + if (g.note.isNotBlank()) "\n${g.note}" else ""
                    )
                }
