/*
 * Stores a family's catalogues and inbox entries as plain files under one folder and serves them
 * through FamilyFiles. Catalogues are found by file name and read only when their read closure is
 * called. Inbox entries are read at once and deleted one by one through consume. Read failures
 * become null or a skipped entry instead of an exception.
 */
package com.bradania.latex.core

import java.io.File

/**
 * A family's formula library and inbox, kept as plain files in one folder:
 *
 * ```
 * <Family>/
 *   latex/
 *       library-<edition>.json
 *       inbox/
 *           <id>.json
 * ```
 */
class FolderFamilyFiles(val dir: File) : FamilyFiles {

    val inboxDir: File get() = dir.resolve("inbox")

    override fun catalogues(): List<CatalogueFile> {
        // A missing or unlistable folder gives an empty list. Editions sort as strings, so "10"
        // comes before "9".
        return dir.listFiles().orEmpty()
            .filter { it.isFile }
            .mapNotNull { file ->
                val edition = CATALOGUE.matchEntire(file.name)?.groupValues?.get(1)
                    ?: return@mapNotNull null
                CatalogueFile(
                    edition = edition,
                    stamp = "${file.lastModified()}:${file.length()}",
                    read = { runCatching { file.readText() }.getOrNull() },
                )
            }
            .sortedBy { it.edition }
    }

    override fun inbox(): List<InboxEntry> {
        return inboxDir.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".json") && !it.name.startsWith(".") }
            .mapNotNull { file ->
                runCatching {
                    // The edition is always null here, and a file that fails to read is dropped
                    // from the list.
                    InboxEntry(
                        id = file.name.removeSuffix(".json"),
                        edition = null,
                        text = file.readText(),
                    )
                }.getOrNull()
            }
    }

    override fun consume(entry: InboxEntry) {
        // Only delete files that really sit directly inside the inbox folder.
        runCatching {
            // An id such as "a/b" resolves to inbox/a/b.json, whose parent is not inboxDir, so the
            // check below skips it; errors are swallowed.
            val file = inboxDir.resolve("${entry.id}.json")
            if (file.parentFile == inboxDir) file.delete()
        }
    }

    override fun read(name: String): String? =
        runCatching { dir.resolve(name).takeIf(File::isFile)?.readText() }.getOrNull()

    override fun write(name: String, text: String?) {
        val file = dir.resolve(name)
        // Null text deletes the file; a missing file stays missing.
        if (text == null) {
            file.delete()
            return
        }
        // The folder is created on the first write, before writeWhole is called.
        dir.mkdirs()
        writeWhole(file, text)
    }

    companion object {
        private val CATALOGUE = Regex("""library-([a-z0-9]+)\.json""")

        /** The files of the family folder `familyFolder`, kept in its `latex` subfolder. */
        fun of(familyFolder: File): FolderFamilyFiles = FolderFamilyFiles(familyFolder.resolve("latex"))
    }
}
