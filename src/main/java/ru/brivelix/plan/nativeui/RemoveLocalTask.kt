/*
 * Deletes through PlanApi.deleteTask, sending only task.id with vm.token.
 */
package ru.brivelix.plan.nativeui

private suspend fun removeLocalTask(vm: PlanVm, task: PlanTask) {
                            PlanApi.deleteTask(vm.token, task.id)
                        }
