/*
 * Stores one session as JSON in a single file: load yields null when the file is missing or fails
 * to decode, and save(null) deletes it. Otherwise save writes a hidden .tmp file in the same
 * directory with owner-only permissions and moves it over the target.
 */
package com.bradania.latex.core

import java.io.File
import java.nio.file.Files

class FileSessionStore(private val file: File) : SessionStore {
    override fun load(): BradaniaSession? =
        runCatching { json.decodeFromString(BradaniaSession.serializer(), file.readText()) }.getOrNull()

    override fun save(session: BradaniaSession?) {
        if (session == null) {
            file.delete()
            return
        }

        val directory = file.absoluteFile.parentFile
        if (!directory.isDirectory) {
            directory.mkdirs()
            ownerOnly(directory.toPath(), true)
        }

        // Write beside the target with owner-only permissions, then move it into place.
        val temporary =
            directory.resolve(".${file.name}.tmp").apply {
                // Clears any leftover temp file, since createFile fails when the file already
                // exists.
                delete()
                if (posixPermissions()) {
                    Files.createFile(toPath(), posixMode("rw-------"))
                } else {
                    Files.createFile(toPath())
                    ownerOnly(toPath(), false)
                }
                writeText(json.encodeToString(BradaniaSession.serializer(), session))
            }
        moveReplacing(temporary.toPath(), file.toPath())
    }
}
