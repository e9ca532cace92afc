/*
 * Holds a project's collaborative state as one Automerge tree document, whose root holds `files`,
 * `people`, `main` and `gitKeeper`, plus one Automerge text document per text file, keyed by its
 * Base64URL id. Each local write runs in one transaction and returns only the changes since the
 * prior heads, as CoeditFrame entries tagged with treeID for the tree or with the file id's bytes
 * for text. Incoming entries pass through apply, which routes them by that tag and reports whether
 * any heads moved. Reads skip missing or malformed data instead of throwing.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import org.automerge.AmValue
import org.automerge.Document
import org.automerge.ObjectId
import org.automerge.ObjectType
import org.automerge.Transaction

/** The per-project CRDT state: one `files` tree document plus one text
 *  document per text file. Every mutating method returns the [CoeditFrame.Entry]
 *  to broadcast. */
class CoeditDocuments private constructor(
    private val tree: Document,
    private val texts: MutableMap<String, Document>,
) {
    /** Result of applying remote changes. */
    data class Applied(val tree: Boolean = false, val texts: Set<String> = emptySet()) {
        /**
         * Folds the results of several applied entries into one: the tree flags are ORed and the
         * changed text ids are unioned.
         */
        operator fun plus(other: Applied) =
            Applied(tree || other.tree, texts + other.texts)
    }

    /**
     * A file as read back from the tree; id is its key under `files`.
     */
    data class File(val id: String, val path: String, val kind: Kind)
    sealed interface Kind {
        data object Text : Kind
        data class Blob(val blob: CoeditDocuments.Blob) : Kind
    }

    /**
     * Stored as fields of the file's tree entry, not as a separate document.
     */
    data class Blob(val name: String, val sha256: String, val size: Int, val epoch: Int)

    /** Serialize for persistence — every document, tagged for reload. */
    fun saved(): Map<String, ByteArray> = buildMap {
        put(TREE, tree.save())
        /**
         * Text keys that CoeditID.bytes rejects are left out of the saved map.
         */
        for ((key, doc) in texts) if (CoeditID.bytes(key) != null) put(key, doc.save())
    }

    // MARK: reads

    val files: List<File>
        get() {
            // A state made by empty() has no `files` map until tree changes arrive, so it reads as
            // no files.
            val filesId = obj(tree, ObjectId.ROOT, "files") ?: return emptyList()
            return keys(tree, filesId).mapNotNull { id ->
                val entry = obj(tree, filesId, id) ?: return@mapNotNull null
                val path = string(tree, entry, "path") ?: return@mapNotNull null
                // An entry with no path, a missing blob field or an unknown kind is skipped, so a
                // partly merged entry never yields a File.
                when (string(tree, entry, "kind")) {
                    "text" -> File(id, path, Kind.Text)
                    "blob" -> {
                        val name = string(tree, entry, "blob") ?: return@mapNotNull null
                        val hash = string(tree, entry, "sha256") ?: return@mapNotNull null
                        val size = int(tree, entry, "size") ?: return@mapNotNull null
                        val epoch = int(tree, entry, "epoch") ?: return@mapNotNull null
                        File(id, path, Kind.Blob(Blob(name, hash, size, epoch)))
                    }
                    else -> null
                }
            }
        }

    fun text(id: String): String? {
        val doc = texts[id] ?: return null
        val textId = obj(doc, ObjectId.ROOT, "text") ?: return null
        // Library failures are reported as null, the same as an absent document.
        return try {
            doc.text(textId).orElse(null)
        } catch (t: Throwable) {
            null
        }
    }

    val main: String?
        get() = string(tree, ObjectId.ROOT, "main")

    val gitKeeper: String?
        get() = string(tree, ObjectId.ROOT, "gitKeeper")

    val people: Map<String, String>
        get() {
            val id = obj(tree, ObjectId.ROOT, "people") ?: return emptyMap()
            return keys(tree, id).mapNotNull { device ->
                val entry = obj(tree, id, device) ?: return@mapNotNull null
                string(tree, entry, "email")?.let { device to it }
            }.toMap()
        }

    // MARK: writes (each returns the entry to broadcast)

    /** Add a text file; its content document starts from [text]. */
    fun addText(path: String, text: String): List<CoeditFrame.Entry> {
        val id = CoeditID.make()

        val doc = Document()
        doc.startTransaction().use { tx ->
            tx.set(ObjectId.ROOT, "format", 1)
            val contentId = tx.set(ObjectId.ROOT, "text", ObjectType.TEXT)
            // Empty text skips the splice, but the TEXT object is still created, so setText can
            // find it later.
            if (text.isNotEmpty()) tx.spliceText(contentId, 0, 0, text)
            tx.commit()
        }
        // The document is registered before the tree entry is committed, so files and text(id)
        // agree once this returns.
        texts[id] = doc

        val manifest = treeChange { tx, files ->
            val entry = tx.set(files, id, ObjectType.MAP)
            tx.set(entry, "path", path)
            tx.set(entry, "kind", "text")
        }
        // The tree change comes first, followed by the whole saved text document rather than a
        // delta.
        return listOf(manifest, CoeditFrame.Entry(CoeditID.bytes(id)!!, doc.save()))
    }

    /** Set a text file's content — only the difference from the current content is
     *  spliced in, so concurrent edits elsewhere merge. Returns null if unchanged. */
    fun setText(id: String, text: String): CoeditFrame.Entry? {
        // An unknown id, a missing text object or unreadable text throws; null is returned only
        // when nothing changed.
        val doc = texts[id] ?: throw CoeditCryptoError()
        val textId = obj(doc, ObjectId.ROOT, "text") ?: throw CoeditCryptoError()
        val current = doc.text(textId).orElse(null) ?: throw CoeditCryptoError()
        val edits = TextSplices.diff(current, text)
        if (edits.isEmpty()) return null
        // The heads taken before the transaction bound the encoded delta to this one edit.
        val before = doc.getHeads()
        doc.startTransaction().use { tx ->
            for (e in edits.asReversed()) // back-to-front keeps offsets valid
                tx.spliceText(textId, e.start.toLong(), e.delete.toLong(), e.insert)
            tx.commit()
        }
        return CoeditFrame.Entry(CoeditID.bytes(id)!!, doc.encodeChangesSince(before))
    }

    /** Add a binary (image) tracked by its content hash. */
    fun putBlob(path: String, blob: Blob, id: String? = null): CoeditFrame.Entry = treeChange { tx, files ->
        val entry = tx.set(files, id ?: CoeditID.make(), ObjectType.MAP)
        // An existing id gets a fresh map under the same key, which replaces every old field;
        // without an id, a new one is made.
        tx.set(entry, "path", path)
        tx.set(entry, "kind", "blob")
        tx.set(entry, "blob", blob.name)
        tx.set(entry, "sha256", blob.sha256)
        tx.set(entry, "size", blob.size)
        tx.set(entry, "epoch", blob.epoch)
    }

    /** Rename/move a file — only the path changes, so concurrent edits merge. */
    fun rename(id: String, path: String): CoeditFrame.Entry {
        // Only the path key of the existing map is written, unlike putBlob, which replaces the
        // whole entry.
        val files = obj(tree, ObjectId.ROOT, "files") ?: throw CoeditCryptoError()
        val entry = obj(tree, files, id) ?: throw CoeditCryptoError()
        return change(tree) { tx -> tx.set(entry, "path", path) }
    }

    /**
     * The file's text document stays in memory until dropUnused frees it.
     */
    fun remove(id: String): CoeditFrame.Entry = treeChange { tx, files -> tx.delete(files, id) }

    /**
     * A null path deletes the root key, so main reads back as null.
     */
    fun setMain(path: String?): CoeditFrame.Entry = setRoot("main", path)

    fun setGitKeeper(device: String?): CoeditFrame.Entry = setRoot("gitKeeper", device)

    fun setPerson(device: String, email: String): CoeditFrame.Entry {
        val id = obj(tree, ObjectId.ROOT, "people") ?: throw CoeditCryptoError()
        // The inner set puts a new map under the device key, so earlier fields for that device are
        // replaced and only email remains.
        return change(tree) { tx -> tx.set(tx.set(id, device, ObjectType.MAP), "email", email) }
    }

    // MARK: incoming

    /** Merge a peer's changes. A change for a [File] not yet in the tree still
     *  applies; the now-dead document is removed by [dropUnused]. */
    fun apply(entry: CoeditFrame.Entry): Applied {
        // Entries tagged treeID go to the tree; every other tag is treated as a text file id.
        if (entry.doc.contentEquals(treeID)) {
            val before = tree.getHeads()
            tree.applyEncodedChanges(entry.data)
            // A repeated entry leaves the heads unchanged, so it reports no change.
            return Applied(tree = !tree.getHeads().contentEquals(before))
        }
        val doc = Base64URL.encode(entry.doc)
        // An unknown id gets a new empty document that the changes build up, so text can arrive
        // before the tree entry that names it.
        val target = texts[doc] ?: Document()
        val previous = target.getHeads()
        target.applyEncodedChanges(entry.data)
        texts[doc] = target
        val unchanged = target.getHeads().contentEquals(previous)
        return Applied(texts = if (unchanged) emptySet() else setOf(doc))
    }

    /** Drop open documents that no longer back any file. Returns their ids. */
    fun dropUnused(): List<String> {
        // Built from files, so a text document whose tree entry is malformed and skipped there is
        // dropped as well.
        val used = files.map { it.id }.toSet()
        val dead = texts.keys.filter { it !in used }
        for (id in dead) texts.remove(id)?.free()
        return dead
    }

    // MARK: helpers

    private fun treeChange(body: (Transaction, ObjectId) -> Unit): CoeditFrame.Entry {
        // Throws when the tree has no `files` map, for example in a state from empty() before any
        // tree data is applied.
        val files = obj(tree, ObjectId.ROOT, "files") ?: throw CoeditCryptoError()
        return change(tree) { tx -> body(tx, files) }
    }

    private fun setRoot(key: String, value: String?): CoeditFrame.Entry = change(tree) { tx ->
        if (value != null) tx.set(ObjectId.ROOT, key, value) else tx.delete(ObjectId.ROOT, key)
    }

    /**
     * The returned entry is always tagged treeID; every caller passes the tree.
     */
    private fun change(doc: Document, body: (Transaction) -> Unit): CoeditFrame.Entry {
        val before = doc.getHeads()
        doc.startTransaction().use { tx ->
            body(tx)
            tx.commit()
        }
        return CoeditFrame.Entry(treeID, doc.encodeChangesSince(before))
    }

    /** Reads a value, treating any failure as missing. */
    private fun value(doc: Document, obj: ObjectId, key: String): AmValue? =
        try {
            // A missing key and a library error both become null, which the readers above treat as
            // absent.
            doc.get(obj, key).orElse(null)
        } catch (t: Throwable) {
            null
        }

    /**
     * Only container values yield an object id; a scalar under the key counts as absent.
     */
    private fun obj(doc: Document, obj: ObjectId, key: String): ObjectId? = when (val v = value(doc, obj, key)) {
        is AmValue.Map -> v.id
        is AmValue.List -> v.id
        is AmValue.Text -> v.id
        else -> null
    }

    private fun keys(doc: Document, obj: ObjectId): List<String> =
        try {
            doc.keys(obj).orElse(null)?.toList()
        } catch (t: Throwable) {
            null
        } ?: emptyList()

    private fun string(doc: Document, obj: ObjectId, key: String): String? =
        (value(doc, obj, key) as? AmValue.Str)?.value

    /**
     * Values are narrowed with toInt, so a number beyond the Int range wraps.
     */
    private fun int(doc: Document, obj: ObjectId, key: String): Int? = when (val v = value(doc, obj, key)) {
        is AmValue.Int -> v.value.toInt()
        is AmValue.UInt -> v.value.toInt()
        else -> null
    }

    companion object {
        val treeID: ByteArray = ByteArray(CoeditID.BYTE_COUNT) // all-zero id reserved for the tree document

        /**
         * The key used for the tree in saved maps; text documents are keyed by the Base64URL of
         * their own ids.
         */
        val TREE = Base64URL.encode(treeID)

        fun create(): CoeditDocuments {
            val tree = Document()
            tree.startTransaction().use { tx ->
                tx.set(ObjectId.ROOT, "format", 1)
                tx.set(ObjectId.ROOT, "files", ObjectType.MAP)
                tx.set(ObjectId.ROOT, "people", ObjectType.MAP)
                tx.commit()
            }
            return CoeditDocuments(tree, mutableMapOf())
        }

        /** Restore from saved state. */
        fun load(saved: Map<String, ByteArray>): CoeditDocuments {
            // A missing tree entry throws; every other key is loaded as a text document without
            // its id being checked.
            val treeData = saved[TREE] ?: throw CoeditCryptoError()
            val texts = saved.filterKeys { it != TREE }.mapValues { Document.load(it.value) }.toMutableMap()
            return CoeditDocuments(Document.load(treeData), texts)
        }

        /** An empty state whose tree document has no structure yet. */
        fun empty(): CoeditDocuments = CoeditDocuments(Document(), mutableMapOf())
    }
}
