/*
 * Makes the same deleteTask call as removeLocalTask, taking the id directly.
 */
package ru.brivelix.plan.nativeui

internal suspend fun removeTask(vm: PlanVm, id: Long) {
                            PlanApi.deleteTask(vm.token, id)
                        }
