/*
 * Gives each task in a batch its own hourly morning slot and saves it to the server. It then
 * updates the local task list.
 */
package ru.brivelix.plan.nativeui

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Расставить задачи по слотам последовательно (09:00, 10:00…). */
internal suspend fun PlanVm.planDayBatch(batch: List<PlanTask>, today: String) {
    try {
        batch.forEachIndexed { i, t ->
            val slot = "%02d:00".format(9 + i)
            val date = t.d.ifBlank { today }
            withContext(Dispatchers.IO) { PlanApi.patchTask(token, t.id, t0 = slot, d = date) }
            // The local copy changes only after that task's server patch has returned.
            tasks = tasks.map { if (it.id == t.id) it.copy(t0 = slot, d = date) else it }
        }
        ping("Поставил слоты на утро")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ping("Не расставил")
    }
}
