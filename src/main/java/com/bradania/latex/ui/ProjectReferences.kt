package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.family.Catalogue
import com.bradania.family.CollectionLinks
import com.bradania.family.InboxItem
import com.bradania.family.Paper
import com.bradania.family.PaperRef
import com.bradania.latex.core.BibEntry
import com.bradania.latex.core.BibTeX
import com.bradania.latex.core.BibliographyLine
import com.bradania.latex.core.CatalogSnapshot
import com.bradania.latex.core.CitationSource
import com.bradania.latex.core.Citations
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.LaTeXText
import com.bradania.latex.core.ManagedBibliography
import com.bradania.latex.core.ProjectBibliography
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectIndex
import com.bradania.latex.core.BradaniaCitations
import com.bradania.latex.core.BradaniaPaper
import com.bradania.latex.core.ReferenceKeys
import com.bradania.latex.core.Snippet
import com.bradania.latex.core.Texts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The bibliography concerns bridging the project to bradania: receiving an inbox
 * entry (a paper, a quote with a page, an equation), keeping a `.bib` in step
 * with a bradania collection, checking citations against `.bib` files, and
 * repairing a citation that no longer matches.
 */
class ProjectReferences(
    private val session: ProjectSession,
    private val bradania: BradaniaModel,
    private val texts: () -> Texts,
) {
    /** The missing bibliography line offered after connecting, while the user is asked whether to add it. */
    var addLine: BibliographyLine.Change? by mutableStateOf(null)
        private set

    /** A `.bib` was edited by hand and bradania did not overwrite it. */
    var editedByHand by mutableStateOf(false)
        private set

    val references: ProjectConfig.References?
        get() = session.config.references

    val enabled: Boolean
        get() = bradania.enabled

    private val snapshot: CatalogSnapshot
        get() = bradania.snapshot

    /** The collection the project is linked to, null until a link exists. */
    val linked: Catalogue.Collection?
        get() = references?.let { snapshot.collection(it.link) }

    /** The linked collection's papers, cached per snapshot and link. */
    private fun linkedRefs(): Set<PaperRef> {
        val link = references?.link ?: return emptySet()
        val current = snapshot
        linkedFor?.let { (cachedSnapshot, cachedLink, refs) ->
            if (cachedSnapshot === current && cachedLink == link) return refs
        }
        // A collection missing from the snapshot yields an empty set. That set is cached too.
        val refs = (current.members(link) ?: emptyList()).mapTo(HashSet()) { it.ref }
        linkedFor = Triple(current, link, refs)
        return refs
    }

    /** How many entries the last sync rendered into the managed `.bib`. */
    var entries by mutableIntStateOf(0)
        private set

    private var keysFor: Pair<List<String?>, ReferenceKeys.Index>? = null
    private var linkedFor: Triple<CatalogSnapshot, CollectionLinks.Link, Set<PaperRef>>? = null

    suspend fun receiveInbox() {
        if (!enabled) return
        var selected = session.selected
        if (selected == null || !selected.endsWith(".tex")) return
        val items = withContext(Dispatchers.IO) { bradania.catalog.inbox() }
        // Read the selection again after the IO read, since the user may have changed files
        // meanwhile. If the check fails, return without consuming, so the inbox keeps its items.
        selected = session.selected
        if (items.isEmpty() || selected == null || !selected.endsWith(".tex")) return
        val cited = HashSet<String>()
        // A formula joins inline or displayed by where the cursor sits; a mixed
        // drop that holds a display formula displays all of them, keeping the
        // block contiguous.
        val editor = session.editor
        val mode = FormulaInsertion.mode(editor.text, editor.selection.start)
        var displayed = false
        val received = items.mapNotNull { (fileName, item) ->
            when (item.kind) {
                InboxItem.Kind.FORMULA -> {
                    val latex = (item.latex ?: "").trim()
                    if (latex.isEmpty()) return@mapNotNull null
                    // The mode is fixed once from the cursor, so a drop either displays every
                    // formula or none.
                    if (mode == FormulaInsertion.Mode.DISPLAY) displayed = true
                    FormulaInsertion.snippet(latex, mode).text
                }
                else -> {
                    val quote = if (item.kind == InboxItem.Kind.QUOTE) item.text.orEmpty() else null
                    val paper = snapshot.find(item.paper, fileName.edition)
                    if (paper != null) {
                        val (text, key) = citation(paper, quote, item.pageLabel, cited)
                        // Record the key before the next item is handled. Text is inserted only
                        // after the loop, so earlier keys from this drop are in no `.tex` yet, and
                        // only this set keeps a later sync() from pruning their entries.
                        cited += key
                        text
                    } else {
                        val key = item.paper.citeKey
                        // A paper missing from the snapshot brings its own BibTeX and always goes
                        // to the personal `.bib`.
                        append(key, item.paper.bibtex, personalBibTarget())
                        if (quote != null) LaTeXText.quote(quote, key, item.pageLabel)
                            ?: LaTeXText.cite(key, item.pageLabel)
                        else LaTeXText.cite(key, item.pageLabel)
                    }
                }
            }
        }
        if (displayed) {
            // In a block, formulas and citations go on separate lines. Inline, they are joined by
            // single spaces.
            session.insertBlock { Snippet(received.joinToString("\n")).indented(it).text }
        } else if (received.isNotEmpty()) {
            session.insertAtCursor(received.joinToString(" "))
        }
        withContext(Dispatchers.IO) {
            // Consume only after the insertion, so an item is not dropped before its text lands.
            // Items whose formula was blank are consumed too.
            for ((fileName, _) in items) bradania.catalog.consume(fileName)
        }
    }

    /** The `.bib` that receives a paper no collection link claims: not bradania's. */
    private fun personalBibTarget(): String {
        val target = Citations.bibTarget(session.main?.let(session::text), session.files)
        // Never hand the managed `.bib` a paper outside the link. Take the first other `.bib`, or
        // `references.bib` when there is none.
        if (target != references?.bib) return target
        return session.files.firstOrNull { it.endsWith(".bib") && it != target }
            ?: "references.bib"
    }

    /** The `.bib` new entries go to when no collection is linked. */
    private fun bibTarget(): String =
        Citations.bibTarget(session.main?.let(session::text), session.files)

    /**
     * The `.bib` keys as they stand, kept while the file texts are the same
     * instances, so unchanged sources are not reparsed.
     */
    private fun keys(): ReferenceKeys.Index {
        val sources = bibFiles()
        val texts = sources.map(session::text)
        val cached = keysFor
        if (cached != null) {
            val (cachedTexts, keys) = cached
            // Compare by identity, not content. A rewritten file yields a new text instance and
            // forces a reparse. Equal content in a new instance also reparses.
            if (cachedTexts.size == texts.size && cachedTexts.indices.all { cachedTexts[it] === texts[it] }) return keys
        }
        return ReferenceKeys.Index(bibEntries(sources)).also { keysFor = texts to it }
    }

    /** The key a paper is cited by, as it stands. */
    fun keyOf(paper: BradaniaPaper): String = keys().resolve(paper).key

    /** Where citations can come from: the project's bibliography, and bradania's catalogue when enabled. */
    fun citationSources(index: ProjectIndex): List<CitationSource> {
        val project = ProjectBibliography(index.bibliography, index.citations.toSet())
        if (!enabled) return listOf(project)
        return listOf(
            project,
            BradaniaCitations(snapshot, keys(), linkedRefs()) { paper, key -> add(paper, key) },
        )
    }

    /** Papers matching the query, at most [SHEET_LIMIT] of them. */
    fun search(query: String): List<BradaniaPaper> = snapshot.search(query.trim(), SHEET_LIMIT, linkedRefs())

    /** Inserts a citation of the paper at the cursor, quoting the highlight when one is given. */
    fun cite(paper: BradaniaPaper, highlight: Paper.Highlight? = null) {
        // A highlight without a label falls back to its page number as text. Without a highlight
        // there is no page.
        val page = highlight?.let { it.pageLabel ?: it.page.toString() }
        session.insertAtCursor(citation(paper, highlight?.text, page).first)
    }

    /** The citation text for a paper and its key, adding its entry first if the project lacks it. */
    private fun citation(
        paper: BradaniaPaper,
        quote: String?,
        page: String?,
        alsoCited: Set<String> = emptySet(),
    ): Pair<String, String> {
        val resolution = keys().resolve(paper)
        // A key already present is only cited, and its entry is left alone.
        if (!resolution.present) add(paper, resolution.key, alsoCited)
        val text = quote?.let { LaTeXText.quote(it, resolution.key, page) }
            ?: LaTeXText.cite(resolution.key, page)
        return text to resolution.key
    }

    /**
     * Adds a cited paper to the project's bibliography: into the linked file, or
     * else into the target Citations chooses.
     */
    private fun add(
        paper: BradaniaPaper,
        key: String,
        alsoCited: Set<String> = emptySet(),
    ) {
        val entry = ReferenceKeys.entry(paper, key)
        val link = references
        if (link == null) {
            // No link: into the target Citations picks from the main file.
            append(key, entry, bibTarget())
            return
        }
        // Read the disk state before appending, because after the append the file can no longer
        // match the stored hash, even if bradania last wrote it.
        val before = ManagedBibliography.state(session.text(link.bib)?.toByteArray(), link.writtenSHA256)
        append(key, entry, link.bib)
        // A hand-edit stands, now including this entry.
        if (before == ManagedBibliography.DiskState.EDITED_BY_HAND) return

        // Record the hash of this write first, so sync() does not take the new
        // entry for a hand-edit.
        val written = session.text(link.bib) ?: return
        session.updateConfig { it.copy(references = it.references?.copy(writtenSHA256 = ManagedBibliography.sha256(written))) }
        sync(alsoCited = alsoCited + key)
    }

    /** Appends an entry to a `.bib` and reports what was added. */
    private fun append(key: String, entry: String, bib: String) {
        val next = Citations.appending(listOf(key to entry), session.text(bib).orEmpty())
        val added = next.second
        // An empty result means the key is already there, so nothing is written and nothing is
        // shown.
        if (added.isEmpty()) return
        session.writeText(bib, next.first)
        session.show(texts().refsAdded(added.joinToString(", "), bib))
    }

    /**
     * Writes the managed bibliography when the disk copy is bradania's own, or
     * the hand-edit stands otherwise. A collection missing from the snapshot
     * writes nothing.
     */
    fun sync(overwrite: Boolean = false, alsoCited: Set<String> = emptySet()): Boolean {
        val link = references ?: return false
        if (!enabled) return false
        // A missing collection returns false but leaves editedByHand as it was.
        val collection = snapshot.members(link.link) ?: return false
        val current = session.text(link.bib)
        if (ManagedBibliography.state(
                current?.toByteArray(),
                link.writtenSHA256,
            ) == ManagedBibliography.DiskState.EDITED_BY_HAND && !overwrite
        ) {
            editedByHand = true
            return false
        }
        editedByHand = false
        val sources = session.files.filter { it.endsWith(".tex") || it.endsWith(".ltx") }
        val cited = HashSet(alsoCited)
        for (source in sources) session.text(source)?.let { cited += Citations.keys(it) }
        // The other .bibs are passed in for their keys.
        val rendered = ManagedBibliography.render(
            current,
            bibEntries(bibFiles().filter { it != link.bib }),
            collection,
            snapshot::paper,
            cited,
            listOf(texts().refsBibHeader),
        )
        // Counts what was rendered, whether or not the file changes.
        entries = rendered.keys.size
        // Write only when the rendering differs, so an unchanged `.bib` is not rewritten. The hash
        // below still follows the rendered text.
        if (rendered.text != current) session.writeText(link.bib, rendered.text)
        val written = ManagedBibliography.sha256(rendered.text)
        if (link.writtenSHA256 != written) session.updateConfig {
            it.copy(references = it.references?.copy(writtenSHA256 = written))
        }
        return true
    }

    fun overwrite() {
        sync(overwrite = true)
    }

    internal fun connect(link: CollectionLinks.Link, bib: String) {
        session.updateConfig {
            it.copy(
                references = ProjectConfig.References(
                    link.edition,
                    link.library,
                    link.collection,
                    link.subcollections,
                    bib,
                ),
            )
        }
        // The document still has to name the `.bib`; the missing line is
        // offered, never forced.
        if (sync()) {
            // Offered only when the first sync wrote the `.bib`. It stays null without a main file
            // or when the line is already there.
            addLine = session.main?.let(session::text)?.let { mainText -> BibliographyLine.missing(mainText, bib) }
        }
        bradania.publishSoon(0L)
    }

    fun unlink() {
        editedByHand = false
        addLine = null
        session.updateConfig { it.copy(references = null) }
        bradania.publishSoon(0L)
    }

    fun changeMarks(on: Boolean) {
        session.updateConfig {
            it.copy(references = it.references?.copy(marksOff = !on))
        }
        bradania.publishSoon(0L)
    }

    fun answerAddLine(add: Boolean) {
        val change = addLine ?: return
        // Clear first, so the offer is answered at most once.
        addLine = null
        if (add) session.main?.let { session.writeText(it, change.text) }
    }

    /** What the last check found in the project's citations. */
    var findings by mutableStateOf<List<Citations.Finding>>(emptyList())
        private set

    fun check() {
        // When disabled, stale findings are cleared rather than kept.
        if (!enabled) { findings = emptyList(); return }
        val sources = session.files.filter { it.endsWith(".tex") }.mapNotNull(session::text)
        // hand edition is accepted: these are the files as they stand, and what stands checks
        val declarations = bibFiles().mapNotNull { file -> session.text(file)?.let { file to it } }
        findings = Citations.check(sources, declarations, snapshot.resolver)
    }

    /** Whether a finding can be repaired from bradania's bytes. */
    fun canUpdate(f: Citations.Finding): Boolean {
        val file = f.mismatch?.file ?: return false
        // The managed `.bib` is excluded because sync() rewrites it.
        if (!enabled || file == references?.bib) return false
        val ref = f.ref ?: return false
        return snapshot.paper(ref) != null
    }

    /** Repairs one key bradania knows, from bradania's bytes. */
    fun update(f: Citations.Finding) {
        if (!canUpdate(f)) return
        val file = f.mismatch?.file ?: return
        val paper = f.ref?.let { snapshot.paper(it) } ?: return
        val current = session.text(file) ?: return
        val updated = ReferenceKeys.update(f.key, paper, current) ?: return
        session.writeText(file, updated)
        session.show(texts().refsEntryUpdated(f.key))
        // Rerun the check so the repaired finding drops out.
        check()
    }

    private fun bibFiles(): List<String> = session.files.filter { it.endsWith(".bib") }

    private fun bibEntries(files: List<String> = bibFiles()): List<BibEntry> =
        files.flatMap { file -> session.text(file)?.let { BibTeX.parse(it, file) } ?: emptyList() }

    private companion object {
        /** The most papers a search returns. */
        @Deprecated("Deprecated")
        const val SHEET_LIMIT = 2000
    }
}
