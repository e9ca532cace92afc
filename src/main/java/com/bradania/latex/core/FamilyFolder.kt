package com.bradania.latex.core

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.FileAttribute
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The shared Bradania-family folder: a small folder every app in the family reads and writes.
 *
 * Two kinds of record live here:
 *
 *   ownership  owner-<edition>.license  the edition's purchase license
 *   decision   app-<edition>.json       the edition and its version
 *
 * Records from other editions are read as-is and are not verified here.
 *
 * The location is per-OS (see [location]):
 *
 *   Windows  `%APPDATA%\Rectoly\family`
 *   macOS    `~/Library/Application Support/Bradania/family`
 *   Linux    `$XDG_DATA_HOME/bradania/family`, or `~/.local/share/bradania/family`
 */
class FamilyFolder(val dir: File) {

    /**
     * The edition goes into the file name unchanged. Other apps list only names matching the
     * [a-z0-9]+ patterns below, so an edition with other characters is written but never found.
     */
    fun appFile(edition: String): File = File(dir, "app-$edition.json")

    fun ownerFile(edition: String): File = File(dir, "owner-$edition.license")

    /** Write this app's record: edition, version and the time of writing, overwriting any
     *  previous one. */
    fun writeApp(edition: String, version: String, now: Instant = Instant.now()) {
        // Instant.toString gives ISO-8601 in UTC, e.g. 2024-01-01T00:00:00Z, whatever the local
        // time zone.
        val json = buildJsonObject {
            put("edition", edition)
            put("version", version)
            put("writtenAt", now.toString())
        }.toString()
        // Not owner-only: the app record carries no license, so the file gets default permissions.
        write(appFile(edition), json, false)
    }

    /** Mirror this edition's license into the shared folder: written owner-only when it
     *  changed, removed when there is none. */
    fun syncOwner(edition: String, license: String?) {
        val file = ownerFile(edition)
        if (license != null) {
            // Skip rewriting identical content, so the file is only touched on a real change.
            if (!file.isFile || runCatching { file.readText() }.getOrNull() != license) {
                write(file, license, ownerOnly = true)
            }
        } else {
            if (file.exists()) {
                // A failed delete is ignored, so a stale license can stay behind until the next
                // sync.
                file.delete()
            }
        }
    }

    /** The non-empty, trimmed licenses of the other editions, in [order] (unknown editions last,
     *  then by name). Unreadable files are skipped. */
    fun otherOwnerLicenses(current: String, order: List<String> = OTHER_EDITIONS.map { it.id }): List<String> =
        otherEditions(OWNER, current).sortedWith(
            compareBy({ order.indexOf(it).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }, { it }),
        ).mapNotNull { e ->
            runCatching { ownerFile(e).readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
        }

    /** The other editions that have an app record, sorted. */
    fun otherApps(current: String): List<String> = otherEditions(APP, current).sorted()

    /** The editions other than [current] with a file whose name matches [pattern]. */
    private fun otherEditions(pattern: Regex, current: String): List<String> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile }
            .mapNotNull { f: File -> pattern.matchEntire(f.name)?.groupValues?.get(1) }
            .filter { it != current }

    /** Every write fails silently. */
    private fun write(file: File, text: String, ownerOnly: Boolean) {
        // Any exception from creating the directory or writing the file is swallowed here, so
        // callers never see a failure.
        runCatching {
            createDirectories()
            // The POSIX create mode is passed only where POSIX permissions are supported.
            val attrs: Array<FileAttribute<*>> =
                if (ownerOnly && posixPermissions()) arrayOf(posixMode("rw-------")) else emptyArray()
            writeWhole(file, text, attrs)
        }
    }

    /** Create the directory only if missing: owner-only on POSIX, falling back to a plain
     *  mkdirs when that fails; plain elsewhere. An existing directory is left untouched. */
    private fun createDirectories() {
        // An existing directory keeps whatever permissions it already has.
        if (!dir.isDirectory) {
            if (!posixPermissions()) {
                dir.mkdirs()
            } else {
                runCatching {
                    // If the POSIX create fails, mkdirs still makes the directory but without the
                    // owner-only mode.
                    Files.createDirectories(dir.toPath(), posixMode("rwx------"))
                }.onFailure { dir.mkdirs() }
            }
        }
    }

    /**
     * The patterns use matchEntire, so a name like app-x.json.bak or App-X.json is never taken for
     * a record.
     */
    companion object {
        /** Owner records: owner-<edition>.license. */
        private val OWNER = Regex("owner-([a-z0-9]+)\\.license")

        /** App records: app-<edition>.json. */
        private val APP = Regex("app-([a-z0-9]+)\\.json")

        /** The family folder for [os]: under APPDATA on Windows, Application Support on macOS,
         *  and XDG_DATA_HOME (or ~/.local/share) otherwise. Blank variables count as unset. */
        fun location(os: String, home: File, env: (String) -> String? = System::getenv): File = when (os) {
            "windows" -> File(
                File(env("APPDATA")?.takeIf { it.isNotBlank() } ?: File(home, "AppData/Roaming").path, "Bradania"),
                "family",
            )
            "macos" -> File(home, "Library/Application Support/Bradania/family")
            // $XDG_DATA_HOME defaults to ~/.local/share.
            else -> File(
                File(
                    env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: File(home, ".local/share").path,
                    "bradania",
                ),
                "family",
            )
        }
    }
}
