package ru.brivelix.plan.nativeui

/** Локальная модель чата. */
data class ChatMsg(
    val role: String,
    val text: String,
    val ask: List<ChatAsk> = emptyList(),
    val askDone: Boolean = false,
    val picks: Map<String, String> = emptyMap(),
)
