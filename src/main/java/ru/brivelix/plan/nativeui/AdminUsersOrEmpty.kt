/*
 * Fetches the admin users, giving an empty list if the call fails.
 */
package ru.brivelix.plan.nativeui

private suspend fun adminUsersOrEmpty(token: String): List<AdminUser> =
    runCatching { PlanApi.adminUsers(token) }.getOrDefault(emptyList())
