/*
 * Fetches PlanSettings for t from PlanApi, so callers must check for null before using the
 * settings.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

// Failures yield null.
class SettingsLoad(private val t: String) : suspend (CoroutineScope) -> PlanSettings? {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): PlanSettings? {
        return runCatching { PlanApi.settings(t) }.getOrNull()
    }
}
