/*
 * Calls PlanApi.tick with t and returns its PlanTask list.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

// Failures yield null.
class TickedLoad(private val t: String) : suspend (CoroutineScope) -> List<PlanTask>? {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): List<PlanTask>? {
        // Null, unlike an empty list, marks a call that threw.
        return runCatching { PlanApi.tick(t) }.getOrNull()
    }
}
