/*
 * Writes the given bytes to the file, replacing any previous contents.
 */
package ru.brivelix.plan.nativeui

import java.io.File

internal suspend fun writeSpeechFile(f: File, bytes: ByteArray) {
    f.writeBytes(bytes)
}
