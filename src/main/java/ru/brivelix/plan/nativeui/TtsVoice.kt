package ru.brivelix.plan.nativeui

/** Голос озвучки: id уходит на сервер, label показывается. */
data class TtsVoice(val id: String, val label: String)
