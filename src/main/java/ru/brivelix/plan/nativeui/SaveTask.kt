/*
 * Sends one task's fields, each passed through as given, to the server on the IO dispatcher. The
 * local task list is left unchanged.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlanVm.saveTaskBody(
    id: Long, column: String?, slot: String?, day: String?, title: String?,
    priority: String?, who: String?, fact: String?, note: String?, space: String?, duration: Int
) {
    withContext(Dispatchers.IO) { PlanApi.patchTask(token, id, column, slot, day, title, priority, who, fact, note, space, duration) }
}
