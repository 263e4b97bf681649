/*
 * Requests speech audio for at most 220 characters, sending any other role as planner.
 */
package ru.brivelix.plan.nativeui

suspend fun PlanVm.speechBytes(chunk: String, role: String, voice: String): ByteArray =
    PlanApi.tts(token, chunk.take(220), if (role == "assistant" || role == "controller") role else "planner", voice)
