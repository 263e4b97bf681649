package ru.brivelix.plan.nativeui

/**
 * Any failure, including cancellation, yields an empty voice list instead of throwing.
 */
internal suspend fun loadTtsVoices(lang: String): List<TtsVoice> {
    return try {
        PlanApi.ttsVoices(lang)
    } catch (_: Throwable) {
        emptyList()
    }
}
