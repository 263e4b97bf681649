package ru.brivelix.plan.nativeui

/**
 * Any exception becomes an empty list, so a failure looks the same as having no users.
 */
private suspend fun adminUsersOrEmpty(s: String): List<AdminUser> =
    runCatching { PlanApi.adminUsers(s) }.getOrDefault(emptyList())
