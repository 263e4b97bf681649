/*
 * Submits a code through PlanApi and returns its String and Me pair.
 */
package ru.brivelix.plan.nativeui

internal suspend fun submitCode(vm: PlanVm, em: String, code: String, newPass: String): Pair<String, Me> {
                        // Only gateStep "reset" also sends newPass; any other step calls verify
                        // and ignores it.
                        return if (vm.gateStep == "reset") {
                            PlanApi.reset(em, code, newPass)
                        } else {
                            PlanApi.verify(em, code)
                        }
                    }
