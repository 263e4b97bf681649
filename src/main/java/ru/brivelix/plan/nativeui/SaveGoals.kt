/*
 * Sends the whole goals list to the server on the IO dispatcher.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlanVm.saveGoalsBody(next: List<Goal>) {
    withContext(Dispatchers.IO) { PlanApi.putGoals(token, next) }
}
