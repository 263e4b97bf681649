/*
 * Fetches ShopList entries for t from PlanApi when invoked as a suspending function.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

// Failures yield an empty list.
class ShopLoad(private val t: String) : suspend (CoroutineScope) -> List<ShopList> {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): List<ShopList> {
        return runCatching { PlanApi.shop(t) }.getOrDefault(emptyList())
    }
}
