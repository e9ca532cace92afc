package com.bradania.latex.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

/**
 * Restrict `path` to its owner: `0600` for files, `0700` for directories.
 *
 * POSIX permissions where the filesystem has them, a user-only ACL where it
 * does not.
 *
 * Best-effort, never a failure: any error is swallowed.
 */
internal fun ownerOnly(
    path: Path,
    directory: Boolean,
) {
    runCatching {
        Files.getFileAttributeView(path, PosixFileAttributeView::class.java)?.let { posix ->
            posix.setPermissions(
                PosixFilePermissions.fromString(if (directory) "rwx------" else "rw-------"),
            )
            // This return leaves ownerOnly itself, so a filesystem with POSIX permissions never
            // also gets its ACL rewritten.
            return
        }
        Files.getFileAttributeView(path, AclFileAttributeView::class.java)?.let { acl ->
            val entry =
                AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(acl.owner)
                    .setPermissions(*AclEntryPermission.entries.toTypedArray())
            if (directory) {
                // Inherit flags give files and subdirectories created inside later the same
                // owner-only entry.
                entry.setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
            }
            // Replaces the whole ACL with this single entry, removing every other principal's
            // access.
            acl.acl = listOf(entry.build())
        }
    }
}
