/*
 * Fetches AdminUser entries for t from PlanApi.adminUsers when invoked.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

// Failures yield an empty list.
class UsersLoad(private val t: String) : suspend (CoroutineScope) -> List<AdminUser> {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): List<AdminUser> {
        // An empty list may mean either no users or a thrown exception.
        return runCatching { PlanApi.adminUsers(t) }.getOrDefault(emptyList())
    }
}
