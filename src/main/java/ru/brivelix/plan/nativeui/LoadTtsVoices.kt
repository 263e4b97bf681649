/*
 * Any Throwable from PlanApi.ttsVoices yields an empty voice list instead.
 */
package ru.brivelix.plan.nativeui

internal suspend fun loadTtsVoices(token: String): List<TtsVoice> {
    return try {
        PlanApi.ttsVoices(token)
    } catch (_: Throwable) {
        emptyList()
    }
}
