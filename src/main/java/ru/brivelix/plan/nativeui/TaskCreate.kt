/*
 * Adds a task through PlanApi and returns the created PlanTask.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

class TaskCreate(
    private val vm: PlanVm,
    private val name: String,
    private val sp: String,
) : suspend (CoroutineScope) -> PlanTask {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): PlanTask {
        // vm.token is read when invoked, not when constructed.
        return PlanApi.addTask(vm.token, name, sp)
    }
}
