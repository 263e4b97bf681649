/*
 * One question with an id, its text and a list of answer options.
 */
package ru.brivelix.plan.nativeui

data class ChatAsk(val id: String, val q: String, val options: List<String>)
