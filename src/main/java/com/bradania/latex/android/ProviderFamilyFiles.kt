package com.bradania.latex.android

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.bradania.family.FamilyEdition
import com.bradania.family.FamilyProvider
import com.bradania.latex.core.CatalogueFile
import com.bradania.latex.core.FamilyFiles
import com.bradania.latex.core.FamilySigners
import com.bradania.latex.core.InboxEntry
import com.bradania.latex.core.OTHER_EDITIONS
import com.bradania.latex.core.writeWhole

/**
 * The cross-edition seam for Android editions that live apart.
 *
 * - Other editions' shared files are read through the content URIs of their
 *   providers, and only from editions whose provider is trusted.
 * - The inbox is watched through a `ContentObserver` on each trusted peer.
 * - This edition's own files live in [familyDir]; writing a published file
 *   notifies our provider so a sibling sees the change.
 */
class ProviderFamilyFiles(private val context: Context) : FamilyFiles {
    private val resolver: ContentResolver = context.contentResolver
    private val pm: PackageManager = context.packageManager

    /** Other editions whose installed provider passes [FamilySigners.trustsProvider]. */
    private fun trustedPeers(): List<FamilyEdition> = OTHER_EDITIONS.filter { edition ->
        val provider = runCatching { pm.resolveContentProvider(edition.authority, 0) }.getOrNull()
            ?: return@filter false
        // A peer whose provider does not resolve, or whose lookup throws, is dropped before any
        // signer check.
        FamilySigners.trustsProvider(edition, provider.packageName, pm::signedWith)
    }

    private fun uri(edition: FamilyEdition, path: String) =
        Uri.parse(FamilyProvider.uri(edition, path))

    /**
     * Any failure, including a missing provider or a null stream, yields null; the whole body is
     * read into memory and decoded as UTF-8.
     */
    private fun text(uri: Uri): String? = runCatching {
        resolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
    }.getOrNull()

    /**
     * Nothing is read here; each peer's library is fetched only when its reader is invoked.
     */
    override fun catalogues(): List<CatalogueFile> =
        trustedPeers().map { CatalogueFile(it.id, null) { text(uri(it, "latex/library")) } }

    override fun inbox(): List<InboxEntry> = buildList {
        for (edition in trustedPeers()) {
            // The provider lists whatever is in its inbox; only ids that are safe
            // to use as a path segment are kept.
            val ids = runCatching {
                resolver.query(uri(edition, "latex/inbox"), arrayOf("id"), null, null, null)
                    ?.use { c ->
                        val col = c.getColumnIndex("id")
                        buildList {
                            while (col >= 0 && c.moveToNext()) c.getString(col)?.let(::add)
                        }
                    }
            }.getOrNull().orEmpty().filter { it.matches(ID) }

            for (id in ids) {
                // An unreadable item is skipped for this call, not consumed, so it is offered
                // again next time.
                val raw = text(uri(edition, FamilyProvider.inboxItem(id))) ?: continue
                add(InboxEntry(id, edition.id, raw))
            }
        }
    }

    override fun consume(entry: InboxEntry) {
        val edition = OTHER_EDITIONS.firstOrNull { it.id == entry.edition } ?: return
        // The id and the peer's trust are checked again here, because the entry may not have come
        // from inbox(). A failed delete is ignored.
        if (!entry.id.matches(ID) || edition !in trustedPeers()) return
        runCatching { resolver.delete(uri(edition, FamilyProvider.inboxItem(entry.id)), null, null) }
    }

    override fun read(name: String): String? = runCatching {
        familyDir(context).resolve(name).takeIf { it.isFile }?.readText(Charsets.UTF_8)
    }.getOrNull()

    override fun write(name: String, text: String?) {
        val dir = familyDir(context)
        val file = dir.resolve(name)
        if (text == null) file.delete() else {
            dir.mkdirs()
            writeWhole(file, text)
        }
        // Only these three published names notify siblings, including when the file is deleted;
        // any other name returns before notifying.
        val path = when (name) {
            "cited-latex.json" -> "latex/cited"
            "accepts-latex.json" -> "latex/accepts"
            "links-latex.json" -> "latex/links"
            else -> return
        }
        runCatching { resolver.notifyChange(Uri.parse(FamilyProvider.uri(FamilyEdition.LATEX, path)), null) }
    }

    /**
     * Registers one observer against every trusted peer's `latex/` subtree; the
     * returned handle unregisters it.
     */
    fun watch(onChange: (fromPeer: Boolean) -> Unit): AutoCloseable {
        // Callbacks are posted to the main thread.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            // A leading slash is trimmed before matching, and a null uri counts as not under the
            // inbox.
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Reports whether the change was under a peer's `latex/inbox`.
                onChange(uri?.path?.trim('/')?.startsWith("latex/inbox") == true)
            }
        }
        // Peers are fixed at registration; one trusted later is not watched by this handle.
        for (edition in trustedPeers()) {
            // A peer whose registration fails is skipped.
            runCatching {
                resolver.registerContentObserver(uri(edition, "latex"), /* notifyForDescendants = */ true, observer)
            }
        }
        // The same observer was registered on every peer, so one unregister removes them all.
        return AutoCloseable { runCatching { resolver.unregisterContentObserver(observer) } }
    }

    private companion object {
        /**
         * One to 128 characters with no slash, so an id stays within a single path segment.
         */
        val ID = Regex("[A-Za-z0-9._-]{1,128}")
    }
}
