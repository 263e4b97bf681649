package ru.brivelix.plan.nativeui

/**
 * User preferences with defaults: push on, remindMin 30, controller normal, voices and name empty.
 */
data class PlanSettings(
    val controller: String = "normal",
    val voicePlanner: String = "",
    val voiceAssistant: String = "",
    val voiceController: String = "",
    val name: String = "",
    val people: List<String> = emptyList(),
    val push: Boolean = true,
    val remindMin: Int = 30
)
