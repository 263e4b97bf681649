/*
 * Fetches Me for t from PlanApi; any exception propagates to the caller.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

class MeLoad(private val t: String) : suspend (CoroutineScope) -> Me {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): Me {
        return PlanApi.me(t)
    }
}
