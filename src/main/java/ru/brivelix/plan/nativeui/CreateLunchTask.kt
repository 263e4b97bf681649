/*
 * Creates the fixed "Обед" task with "life", "inwork" and "3", dated today and starting at now,
 * with a dur of 30.
 */
package ru.brivelix.plan.nativeui

internal suspend fun createLunchTask(vm: PlanVm, today: String, now: String): PlanTask {
                        return PlanApi.addTask(
                            vm.token,
                            "Обед",
                            "life",
                            "inwork",
                            "3",
                            today,
                            t0 = now,
                            dur = 30
                        )
                    }
