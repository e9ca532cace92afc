package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.CompileClient
import com.bradania.latex.core.CompileMessages
import com.bradania.latex.core.CompileResult
import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectHistory
import com.bradania.latex.core.ProjectIndex
import com.bradania.latex.core.ProjectIndexer
import com.bradania.latex.core.ProjectSnapshot
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.SyncTeX
import com.bradania.latex.core.TeXEngine
import com.bradania.latex.core.Texts
import com.bradania.latex.core.VersionSource
import com.bradania.latex.core.coedit.CoeditPaths
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.TextSplices
import com.bradania.latex.core.utf8OrNull
import com.bradania.latex.core.writeWhole
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** One open project: its files, the open editor, save, compile, and PDF preview. */
class ProjectSession(
  val project: Project,
  /** The app's cache directory; the PDF preview lives beneath it. */
  cacheRoot: File,
  private val scope: CoroutineScope,
  val texts: Texts,
  /** The on-device version store. */
  store: HistoryStore,
) {
  /** The project's text files, main file first. */
  var files by mutableStateOf<List<String>>(emptyList())
    private set

  /** All project paths; [files] holds only the text ones. */
  var allFiles by mutableStateOf<List<String>>(emptyList())
    private set

  /** Small queryable metadata for symbol/reference lookup. */
  var index by mutableStateOf(ProjectIndex.EMPTY)
    private set

  /** Counts index rebuilds that were asked for at once, plus the first one. */
  var indexReads by mutableIntStateOf(0)
    private set

  /** The most recently opened files, newest first, shown when the picker opens. */
  var recent by mutableStateOf<List<String>>(emptyList())
    private set

  var selected by mutableStateOf<String?>(null)
    private set

  var editor by mutableStateOf(TextFieldValue(""))
    private set

  var dirty by mutableStateOf(false)
    private set

  // The project's settings, saved in its directory.
  var config by mutableStateOf(ProjectConfig.load(project.dir))
    private set

  var compiling by mutableStateOf(false)
    private set

  var result by mutableStateOf<CompileResult?>(null)
    private set

  var pdfFile by mutableStateOf<File?>(null)
    private set

  /** Bumped on each new PDF so the viewer treats it as fresh content. */
  var pdfVersion by mutableIntStateOf(0)
    private set

  /** Parsed once when a PDF arrives; typing and page flips never reparse it. */
  var synctex by mutableStateOf<SyncTeX?>(null)
    private set

  var message by mutableStateOf<String?>(null)
    private set

  /** An upgrade hint shown with the message, or null. */
  var upgradeHint by mutableStateOf<String?>(null)
    private set

  /** Set when a compile failed because sign-in is required. */
  var needsSignIn by mutableStateOf(false)

  /** The directory that holds this project's compiled output. */
  private val cache: File = cacheRoot.resolve("compile/${config.serverID}").apply { mkdirs() }

  /** This project's versions, in their own tab. */
  val history = ProjectHistory(store, config.localID ?: config.serverID)

  /** Versions are kept in the background, off the autosave path, so writing to
   * disk never blocks editing. */
  private val keeping = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private var loadedText = ""
  private val indexer = ProjectIndexer()
  private val indexing = Mutex()

  /**
   * Cache of decoded disk text per path, keyed by the file's lastModified and length. An entry is
   * reused only while both still match. It is synchronized because index rebuilds read it from
   * Dispatchers.Default.
   */
  private val diskTexts = HashMap<String, Triple<Long, Long, String>>()

  var onSaved: () -> Unit = {}

  /** The SHA-256 of the cached PDF, sent with the next compile. */
  private var lastSha: String? = null

  private var autosave: Job? = null
  private var reindex: Job? = null
  var coedit: CoeditProject? = null
    internal set

  /** Whether versions are kept for the history tab. */
  var keepsHistory = false
    set(value) {
      // Only a change from off to on records a baseline.
      val was = field
      field = value
      // Turning it on keeps the files as they are now, so the history has a
      // baseline without waiting for an edit. Turning it off keeps nothing.
      if (value && !was) keepOpened()
    }

  /** The log of the last compile. */
  var compileLog: String? = null
    private set

  /** The main file's name without its directory and extension. */
  private val mainStem: String?
    get() = config.main?.substringAfterLast('/')?.substringBeforeLast('.')

  init {
    // Restores the previous session's preview, SHA and SyncTeX from the cache.
    val cachedPdf = cache.resolve("output.pdf")
    if (cachedPdf.isFile) {
      pdfFile = cachedPdf
      lastSha = cache.resolve("output.sha256").takeIf { it.isFile }?.readText()
      synctex = cache.resolve("output.synctex.gz").takeIf { it.isFile }
        ?.let { SyncTeX.fromGzip(it.readBytes()) }
    }
    reloadFiles()
    // The main file is detected once and saved, so later sessions skip detection.
    if (config.main == null) {
      config = config.copy(main = detectMain())
      config.save(project.dir)
    }
    open(config.main ?: files.firstOrNull())
  }

  // ── files and the open document ────────────────────────────────────

  val versionSources: List<VersionSource> get() = listOf(history)
  val main: String? get() = config.main
  val engine: TeXEngine? get() = TeXEngine.ofConfig(config.compiler)

  val cursorLine: Int get() = lineOf(editor.selection.start)

  fun reloadFiles() {
    // If listing fails, the current file lists and index are kept unchanged.
    val visible = runCatching { ProjectSnapshot.paths(project.dir, mainStem) }.getOrNull() ?: return
    allFiles = visible
    files = visible.filter { isText(it) }
      .sortedWith(compareBy { if (it == config.main) "" else it })
    refreshIndex(now = true)
  }

  fun text(path: String): String? = when (path) {
    selected -> editor.text
    else -> diskText(path)
  }

  private fun diskText(path: String): String? = synchronized(diskTexts) {
    val file = project.dir.resolve(path)
    if (!file.isFile) return@synchronized null
    val time = file.lastModified()
    val size = file.length()
    diskTexts[path]?.let { (cachedTime, cachedSize, cached) ->
      if (cachedTime == time && cachedSize == size) return@synchronized cached
    }
    // A file that cannot be read gives null and is not cached, so the next call tries again.
    runCatching { decode(file.readBytes()) }.getOrNull()?.also {
      diskTexts[path] = Triple(time, size, it)
    }
  }

  /** Rebuild from disk memory plus the live editor for the open path. */
  fun refreshIndex(now: Boolean = false) {
    // Only the latest rebuild may publish. The open path, editor text and paths are captured now,
    // so the index reflects the buffer as it was when the rebuild was asked for.
    reindex?.cancel()
    val open = selected
    val openText = editor.text
    val paths = allFiles
    val root = config.main ?: open
    reindex = scope.launch {
      // Debounces rebuilds while typing; open and reload pass now = true to skip the wait.
      if (!now) delay(300)
      index = withContext(Dispatchers.Default) {
        // The indexer instance is shared, so rebuilds that overlap after a cancel run one at a
        // time.
        indexing.withLock {
          indexer.index(paths, root) { path ->
            if (path == open) openText else diskText(path)
          }
        }
      }
      // Counts every immediate rebuild, but only the first debounced one. For example, open, then
      // ten keystrokes, then reloadFiles gives 2.
      if (now || indexReads == 0) indexReads++
    }
  }

  /** Apply a structured edit to any project file, keeping the open buffer's cursor. */
  fun change(path: String, transform: (String) -> String?): Boolean {
    if (path == selected) {
      val old = editor.text
      val updated = transform(old)?.takeIf { it != old } ?: return false
      val start = editor.selection.start
      // Cursor rule: if the first difference lies before the cursor, the cursor shifts by the
      // length change, clamped to [changedAtOrBefore, updated.length]. For "abc|def" with "XX"
      // inserted at 0, the prefix is 0, so the cursor goes from 3 to 5. A change at or after the
      // cursor leaves it where it is, clamped to the new length.
      val changedAtOrBefore = old.commonPrefixWith(updated).length
      val cursor = if (changedAtOrBefore < start) {
        (start + updated.length - old.length).coerceIn(changedAtOrBefore, updated.length)
      } else {
        start.coerceAtMost(updated.length)
      }
      edit(editor.copy(text = updated, selection = TextRange(cursor)))
      return true
    }
    val old = text(path) ?: return false
    val updated = transform(old)?.takeIf { it != old } ?: return false
    writeWhole(project.dir.resolve(path), updated)
    refreshIndex()
    return true
  }

  fun insertAtCursor(text: String) {
    val selection = editor.selection
    replace(minOf(selection.start, selection.end), maxOf(selection.start, selection.end), text)
  }

  fun show(text: String) {
    message = text
    upgradeHint = null
  }

  fun updateConfig(transform: (ProjectConfig) -> ProjectConfig) {
    config = transform(config)
    runCatching { config.save(project.dir) }.onFailure { show(it.message ?: it.toString()) }
  }

  fun writeText(path: String, text: String) {
    // The open file goes through change, so the buffer, cursor and autosave stay in step instead
    // of the disk copy being overwritten underneath the editor.
    if (path == selected) return change(path) { text }.let { Unit }
    val file = project.dir.resolve(path)
    // Compares canonical paths with a trailing separator, so "../x" is rejected and so is a
    // sibling directory whose name merely starts with the project's name.
    require(file.canonicalPath.startsWith(project.dir.canonicalPath + File.separator)) {
      "outside the project: $path"
    }
    file.parentFile.mkdirs()
    writeWhole(file, text)
    if (path in allFiles) refreshIndex(now = true) else reloadFiles()
  }

  fun replace(start: Int, end: Int, replacement: String, cursor: Int = replacement.length) {
    val old = editor.text
    val safeStart = start.coerceIn(0, old.length)
    // Clamping end to at least start keeps substring from throwing. The new cursor is measured
    // from safeStart.
    val safeEnd = end.coerceIn(safeStart, old.length)
    edit(
      TextFieldValue(
        text = old.substring(0, safeStart) + replacement + old.substring(safeEnd),
        selection = TextRange(safeStart + cursor),
      ),
    )
  }

  @Throws(IOException::class)
  fun addFile(path: String, bytes: ByteArray) {
    val file = project.dir.resolve(path)
    require(file.canonicalPath.startsWith(project.dir.canonicalPath + File.separator)) {
      "outside the project: $path"
    }
    file.parentFile.mkdirs()
    file.writeBytes(bytes)
    reloadFiles()
  }

  private fun detectMain(): String? {
    val roots = files.filter { '/' !in it && it.endsWith(".tex") }
      .sortedWith(compareBy({ it != "main.tex" }, { it }))
    // A read failure counts as no \documentclass. The fallback may pick a .tex file in a
    // subdirectory, and the result is null when there is none.
    roots.firstOrNull { runCatching { project.dir.resolve(it).readText() }
      .getOrDefault("").contains("\\documentclass") }?.let { return it }
    return files.firstOrNull { it.endsWith(".tex") }
  }

  /**
   * Save, then re-read the files from disk. The open file is reopened if its
   * disk copy differs from the editor.
   */
  fun reloadFromDisk() {
    save()
    reloadFiles()
    // When no file is selected or the selected one is gone from files, the main file (or the first
    // file) is opened instead.
    selected?.takeIf { it in files }?.let { path ->
      val onDisk = runCatching { decode(project.dir.resolve(path).readBytes()) }.getOrNull()
      if (onDisk != editor.text) open(path)
    } ?: open(config.main ?: files.firstOrNull())
  }

  fun setMain(file: String) {
    config = config.copy(main = file)
    config.save(project.dir)
    reloadFiles()
  }

  fun setEngine(engine: TeXEngine?) = updateConfig { it.copy(compiler = engine?.id) }

  fun open(file: String?) {
    // The file being left is kept as a version.
    keepOpenFile()
    file ?: return
    // An unreadable file opens as empty text.
    val text = runCatching { decode(project.dir.resolve(file).readBytes()) }.getOrDefault("")
    selected = file
    // Most recent first, no duplicates, at most 6.
    recent = (listOf(file) + recent.filter { it != file }).take(6)
    loadedText = text
    editor = TextFieldValue(text)
    dirty = false
    refreshIndex(now = true)
  }

  fun edit(value: TextFieldValue) {
    val changed = value.text != editor.text
    editor = value
    if (changed) refreshIndex()
    // Edits that match loadedText schedule no save. Each edit cancels the pending autosave, so it
    // fires 1 s after the last change.
    if (changed && value.text != loadedText) {
      dirty = true
      autosave?.cancel()
      autosave = scope.launch {
        delay(1000)
        save()
      }
    }
  }

  fun save() {
    val file = selected ?: return
    if (!dirty) return
    val saved = editor.text
    runCatching { writeWhole(project.dir.resolve(file), saved) }.onFailure {
      // The buffer stays dirty, so the next save tries again.
      show(it.message ?: it.toString())
      return
    }
    loadedText = saved
    dirty = false
    onSaved()
    // Autosave versions coalesce; the version kept on leaving a file does not.
    keepVersion(file, saved.toByteArray(), HistoryStore.Reason.SAVE, coalesce = true)
    coedit?.saved(file, saved)
  }

  // ── version history ────────────────────────────────────────────────

  /** The open file, flushed to its buffer first, so what is kept is what is shown. */
  fun keepOpenFile() {
    save()
    val file = selected ?: return
    keepVersion(file, editor.text.toByteArray(), HistoryStore.Reason.SAVE)
  }

  private fun keepVersion(file: String, data: ByteArray, reason: HistoryStore.Reason,
                          coalesce: Boolean = false) {
    // Versions are kept only while history is on, and only for text extensions.
    if (!keepsHistory || !isText(file)) return
    keeping.launch { history.record(file, data, reason, coalesce) }
  }

  /** Every project file at once, recorded as opened: one version per file, so
   * any of them can be rolled back without touching the others. */
  private fun keepOpened() {
    val opened = files
    keeping.launch {
      // Read off the main thread, so keeping history never stalls an edit.
      val contents = opened.mapNotNull { file ->
        runCatching { file to project.dir.resolve(file).readBytes() }.getOrNull()
      }.toMap()
      // All files go in one record with reason OPEN.
      history.record(contents, HistoryStore.Reason.OPEN)
    }
  }

  /**
   * Put an older version back into [file], keeping the version it replaces: an
   * undo is itself one step, and a mistaken one can be undone in turn.
   */
  fun restore(data: ByteArray, file: String, version: FileVersion) {
    // What is there now, kept before the restored version in the same coroutine.
    val before = text(file)?.toByteArray()
    keeping.launch {
      // Both records are in one coroutine, so the replaced text is always recorded before the
      // restored one.
      if (before != null) history.record(file, before, HistoryStore.Reason.SAVE)
      history.record(file, data, HistoryStore.Reason.RESTORE, from = version.at)
    }
    writeText(file, decode(data))
  }

  internal fun replaceText(new: String) {
    // Splices are measured in UTF-16 units, the same units TextRange uses, so the selection
    // follows the text around each change.
    val edits = TextSplices.diff(editor.text, new, TextSplices.Unit.UTF16)
    if (edits.isEmpty()) return
    val selection = editor.selection
    // The new text counts as already saved: dirty is cleared and no autosave is scheduled, so it
    // is not written back.
    loadedText = new
    editor = TextFieldValue(
      new,
      TextRange(
        TextSplices.moved(selection.start, edits),
        TextSplices.moved(selection.end, edits),
      ),
    )
    dirty = false
    refreshIndex()
  }

  // ── compiling ──────────────────────────────────────────────────────

  fun compile(client: CompileClient, keep: Boolean) {
    // One compile at a time. Saving first makes the snapshot include the editor's text.
    if (compiling) return
    save()
    compiling = true
    message = null
    upgradeHint = null
    needsSignIn = false
    scope.launch {
      try {
        val stem = mainStem
        val snapshot = withContext(Dispatchers.IO) { ProjectSnapshot.read(project.dir, stem) }
        if (keepsHistory) {
          keeping.launch { history.record(snapshot.files.filterKeys { isText(it) },
                                           HistoryStore.Reason.COMPILE) }
        }
        val job = client.compile(
          projectId = config.serverID,
          snapshot = snapshot,
          main = config.main,
          compiler = engine?.id,
          keep = keep,
          cachedPdfSha256 = lastSha,
        )
        compileLog = job.log
        result = job.result
        withContext(Dispatchers.IO) {
          // Written to the cache, where the next session picks them up.
          job.pdf?.let {
            // Paired with output.sha256 so the init block can resume with the same SHA. A null SHA
            // is written as an empty file.
            cache.resolve("output.pdf").writeBytes(it)
            cache.resolve("output.sha256").writeText(job.result.pdfSha256.orEmpty())
          }
          job.synctex?.let { cache.resolve("output.synctex.gz").writeBytes(it) }
        }
        // New bytes arrived: advance the SHA and show them, and parse the
        // SyncTeX. The SHA does not advance when no new bytes came.
        if (job.pdf != null) {
          lastSha = job.result.pdfSha256
          pdfFile = cache.resolve("output.pdf")
          pdfVersion++
        }
        job.synctex?.let { synctex = SyncTeX.fromGzip(it) }
        message = CompileMessages.describe(job.result, texts)
        upgradeHint = job.result.upgrade
      } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops; finally still clears compiling.
        if (e is CancellationException) throw e
        val (text, hint) = CompileMessages.describe(e, texts)
        message = text
        upgradeHint = hint
        needsSignIn = e is SignInRequired
      } finally {
        compiling = false
      }
    }
  }

  // ── source ↔ preview jumps ─────────────────────────────────────────

  /** A request to scroll the preview to a given place, sent by forward search. */
  class PdfJump(val location: SyncTeX.Location)
  var editorJump by mutableStateOf<EditorJump?>(null)
  var pdfJump by mutableStateOf<PdfJump?>(null)

  /** A request to scroll the editor to a line. */
  class EditorJump(val line: Int)

  /** Preview → source. */
  fun jumpToSource(page: Int, x: Double, y: Double) {
    val hit = synctex?.wordLine(page, x, y) ?: return
    if (hit.file != selected) open(hit.file)
    /**
     * The line is mapped against the buffer of the file just opened.
     */
    moveCursor(SyncTeX.editorLine(hit.line, editor.text))
  }

  /** Open a file, or move to a line: what the error panel asks for. */
  fun jumpTo(file: String?, line: Int?) {
    // Files outside the list are not opened, but the line still moves within the current file.
    if (file != null && file != selected && file in files) open(file)
    line?.let { moveCursor(it) }
  }

  /** Jump by character offset, selecting [length] characters there. */
  fun jumpToOffset(file: String, offset: Int, length: Int = 0) {
    if (file != selected) open(file)
    val at = offset.coerceIn(0, editor.text.length)
    // Both ends are clamped to the text, so length may run past the end.
    editor = editor.copy(selection = TextRange(at, (at + length).coerceAtMost(editor.text.length)))
    editorJump = EditorJump(lineOf(at))
  }

  /**
   * 1-based; the offset is clamped first.
   */
  private fun lineOf(offset: Int): Int =
    1 + editor.text.substring(0, offset.coerceIn(0, editor.text.length)).count { it == '\n' }

  /** Source → preview. */
  fun jumpToPdf(file: String, line: Int) {
    val location = synctex?.forward(file, line) ?: return
    pdfJump = PdfJump(location)
  }

  private fun moveCursor(line: Int) {
    val lines = editor.text.split('\n')
    val target = line.coerceIn(1, lines.size.coerceAtLeast(1))
    var offset = 0
    lines.take(target - 1).forEach { offset += it.length + 1 }
    editor = editor.copy(selection = TextRange(offset))
    editorJump = EditorJump(target)
  }

  companion object {
    /** UTF-8 when the bytes are valid UTF-8, else Latin-1, which cannot fail,
     * so no byte sequence is treated as binary. */
    fun decode(bytes: ByteArray): String =
      utf8OrNull(bytes) ?: String(bytes, Charsets.ISO_8859_1)

    /**
     * Case-insensitive. A path without a dot has extension "".
     */
    private fun isText(path: String): Boolean =
      path.substringAfterLast('.', "").lowercase() in CoeditPaths.textExtensions
  }
}
