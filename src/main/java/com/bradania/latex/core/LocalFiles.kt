package com.bradania.latex.core

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermissions

/**
 * Replace [target] with [data] by writing a temporary file beside it,
 * created with [attributes], and moving that over [target], atomically
 * where the filesystem allows it. The temporary file is removed if the
 * move does not happen.
 */
internal fun writeWhole(target: File, data: ByteArray, attributes: Array<FileAttribute<*>> = emptyArray()) {
    // The temporary file goes beside the target so the move stays on one filesystem.
    val temporary = Files.createTempFile(target.absoluteFile.parentFile.toPath(), ".${target.name}", ".tmp", *attributes)
    try {
        Files.write(temporary, data)
        moveReplacing(temporary, target.toPath())
    } finally {
        // After a move this finds nothing. After a failure it removes the leftover while the
        // exception still propagates.
        Files.deleteIfExists(temporary)
    }
}

internal fun writeWhole(target: File, text: String, attributes: Array<FileAttribute<*>> = emptyArray()) =
    writeWhole(target, text.toByteArray(Charsets.UTF_8), attributes)

/**
 * Remove [file] and then each empty parent folder, stopping at but not
 * including [top].
 */
internal fun removeWithEmptyFolders(file: File, top: File) {
    file.delete()
    // The walk stops at the first folder whose path is no longer than top's.
    val ceiling = top.absoluteFile.normalize().path.length
    var folder = file.absoluteFile.normalize().parentFile
    // An unreadable folder lists as null and also stops the walk.
    while (folder != null && folder.path.length > ceiling && folder.list()?.isEmpty() == true) {
        folder.delete()
        folder = folder.parentFile
    }
}

/** Whether the default filesystem supports POSIX file permissions. */
internal fun posixPermissions(): Boolean =
    FileSystems.getDefault().supportedFileAttributeViews().contains("posix")

/** A POSIX permission attribute for [mode], such as [OWNER_ONLY_FILE]. */
internal fun posixMode(mode: String): FileAttribute<*> =
    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(mode))

const val OWNER_ONLY_FILE = "rw-------"
const val OWNER_ONLY_DIR = "rwx------"

/** The text as UTF-8, or null when the bytes are not valid UTF-8. */
internal fun utf8OrNull(data: ByteArray): String? = try {
    // REPORT makes invalid bytes throw instead of being replaced, so they yield null.
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data))
        .toString()
} catch (noText: CharacterCodingException) {
    null
}

/** Move [temp] over [target], falling back to a plain replace when an atomic move is not supported. */
@Throws(IOException::class)
internal fun moveReplacing(temp: Path, target: Path) {
    try {
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (crossFilesystem: AtomicMoveNotSupportedException) {
        // This replace is not atomic, so a reader may briefly see no file or a partial one.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
    }
}
