/*
 * Fetches Places for t from PlanApi when invoked, as a suspending function of the coroutine scope
 * it receives.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

// Failures yield null.
class PlacesLoad(private val t: String) : suspend (CoroutineScope) -> Places? {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): Places? {
        return runCatching { PlanApi.places(t) }.getOrNull()
    }
}
