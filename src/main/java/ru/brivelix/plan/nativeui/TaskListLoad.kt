/*
 * Fetches the PlanTask list for t from PlanApi; exceptions are not caught and reach the caller.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

class TaskListLoad(private val t: String) : suspend (CoroutineScope) -> List<PlanTask> {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): List<PlanTask> {
        return PlanApi.tasks(t)
    }
}
