/*
 * Fetches goals for t from PlanApi when invoked.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

// Failures yield an empty list.
class GoalsLoad(private val t: String) :
    suspend (CoroutineScope) -> List<Goal> {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): List<Goal> {
        // A failed fetch and an empty result look the same to the caller.
        return runCatching { PlanApi.goals(t) }.getOrDefault(emptyList())
    }
}
