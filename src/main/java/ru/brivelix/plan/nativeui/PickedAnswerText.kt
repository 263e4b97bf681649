/*
 * Builds a line of a question followed by its picked answer, looked up by the question's id.
 */
package ru.brivelix.plan.nativeui

internal class PickedAnswerText(private val next: Map<String, String>) : (ChatAsk) -> CharSequence {
    override fun invoke(q: ChatAsk): CharSequence {
        val ans = next[q.id] ?: ""
        return "${q.q.trimEnd('?', ' ', '.')} — $ans"
    }
}
