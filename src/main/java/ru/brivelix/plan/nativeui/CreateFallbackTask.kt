package ru.brivelix.plan.nativeui

internal suspend fun createFallbackTask(vm: PlanVm, title: String, sp: String, d: String, t0: String): PlanTask {
                            // Only the first title character is uppercased, so "buy milk" is sent
                            // as "Buy milk".
                            return PlanApi.addTask(
                                vm.token,
                                title.replaceFirstChar { it.uppercase() },
                                sp,
                                "todo",
                                d = d,
                                t0 = t0,
                                dur = 60
                            )
                        }
