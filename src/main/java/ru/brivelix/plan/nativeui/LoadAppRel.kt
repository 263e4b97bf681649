/*
 * Returns PlanApi.appRel() as is; exceptions reach the caller uncaught.
 */
package ru.brivelix.plan.nativeui

internal suspend fun loadAppRel(): AppRel {
                        return PlanApi.appRel()
                    }
