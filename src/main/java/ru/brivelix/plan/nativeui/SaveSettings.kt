/*
 * Writes the settings to the server on the IO dispatcher and leaves local state unchanged.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlanVm.saveSettingsBody(settings: PlanSettings) {
    withContext(Dispatchers.IO) { PlanApi.putSettings(token, settings) }
}
