package ru.brivelix.plan.nativeui

import android.app.Application
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Speaks the reply chunk by chunk with the voice chosen for the role. */
internal suspend fun PlanVm.speakReply(chunks: List<String>, my: Int, role: String) {
    for (chunk in chunks) {
        // Stop once a newer reply has bumped ttsGen or voice input is open, so stale audio never
        // starts.
        if (my != ttsGen || voiceOpen) return
        try {
            val voice = when (role) {
                "assistant" -> settings.voiceAssistant
                "controller" -> settings.voiceController
                else -> settings.voicePlanner
            }
            val bytes = withContext(Dispatchers.IO) { speechBytes(chunk, role, voice) }
            // Re-check after each suspension, because ttsGen or voiceOpen may have changed while
            // waiting.
            if (my != ttsGen || voiceOpen || bytes.isEmpty()) return
            // Generation plus chunk hash in the name keeps chunks from overwriting each other.
            val f = File(getApplication<Application>().cacheDir, "tts-reply-$my-${chunk.hashCode()}.mp3")
            withContext(Dispatchers.IO) { f.writeBytes(bytes) }
            if (my != ttsGen || voiceOpen) return
            playTtsFile(f, my)
        } catch (_: Exception) { /* skip this chunk and go on with the rest */ }
    }
}
