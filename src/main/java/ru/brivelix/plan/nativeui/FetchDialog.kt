package ru.brivelix.plan.nativeui

import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

// Each early (role, text) reply is upserted into the chat by `mark` and ends the
// typing indicator; only the first early reply is spoken aloud.
suspend fun PlanVm.fetchDialog(txt: String, whoSend: String, hist: List<ChatMsg>, early: AtomicReference<Pair<String, String>?>, mark: Int): JSONObject =
    PlanApi.dialog(
        token, txt, whoSend, hist, settings.controller,
        goalFocus?.id ?: focusId, space, talkPerson, goalFocus?.kind.orEmpty(),
    ) { r, s ->
        val raw = scrubSay(s)
        // Blank replies after scrubbing are ignored, so they neither end the typing indicator nor
        // count as the first reply.
        if (raw.isNotBlank()) {
            // getAndSet makes exactly one callback see null, even if callbacks race, so only one
            // reply is spoken.
            val wasEmpty = early.getAndSet(r to raw) == null
            // The callback may run off the main thread; chat and typing state are updated on Main.
            viewModelScope.launch(Dispatchers.Main.immediate) {
                upsertFrom(mark, r, raw)
                typing = false
                if (wasEmpty) speakReply(r, raw)
            }
        }
    }
