package com.bradania.latex.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Asks a model for help with one compile error and turns its answer into an edit that can be
 * checked and undone: [request] builds what to send, [answer] reads what came back, [suggestion]
 * checks it against the request, and [changes], [apply] and [undoing] make and revert the edit.
 *
 * The contract asks for one JSON object (explanation, a line patch, packages), and when that is not
 * what came back the text itself becomes the explanation rather than a broken edit.
 */
object AIFix {

    /** What the model gets. */
    data class Request(
        val issue: CompileIssue,
        val file: String?,
        /** The line number of lines.first(); the source is numbered from here. */
        val firstLine: Int,
        val lines: List<String>,
        /** The line ending seen in the file, used again when a patch is joined. */
        val lineEnding: String,
        val main: String?,
        val preamble: List<String>,
        val log: List<String>,
        val engine: String,
        /** BCP 47 tag; the contract asks for the explanation in this language. */
        val language: String
    ) {
        val lastLine: Int get() = firstLine + lines.size - 1

        val system: String get() = system(language)

        /** The user message: the error, the preamble lines, the numbered source and the log excerpt. */
        val user: String get() = buildString {
            append("Error: ").append(issue.message).append('\n')
            append("Where: ").append(issue.file?.let { where -> where + (issue.line?.let { ", line $it" } ?: "") }
                ?: "not given").append('\n')
            append("LaTeX engine: ").append(engine)
            if (main != null && preamble.isNotEmpty()) {
                append("\n\nThe \\documentclass and \\usepackage lines of ")
                    .append(main).append(":\n")
                append(preamble.joinToString("\n"))
            }
            if (file != null && lines.isNotEmpty()) {
                append("\n\n").append(file).append(", lines ")
                    .append(firstLine).append(" to ").append(lastLine)
                    .append(" (each line is its number, a tab, then the text):\n")
                // The numbering here is the same "number, tab" form that replacementLines strips
                // from a replacement.
                append(lines.mapIndexed { i, line -> "${firstLine + i}\t$line" }.joinToString("\n"))
            }
            if (log.isNotEmpty()) {
                append("\n\nTeX's log about this error:\n")
                append(log.joinToString("\n"))
            }
        }

        val aiRequest: AIRequest get() = AIRequest(system, user)
    }

    /** An answer checked against its request: the explanation, a line patch and the packages to add. */
    data class Suggestion(
        val explanation: String,
        val patch: LinePatch?,
        val packages: List<String>,
        val main: String?
    ) {
        /** Replace the lines [startLine]..[endLine] of [file] with [replacement]. */
        data class LinePatch(
            val file: String,
            val startLine: Int,
            val endLine: Int,
            /** What those lines were, to find them again when the patch is applied. */
            val original: List<String>,
            val replacement: List<String>,
            val lineEnding: String
        )

        val edits: Boolean get() = patch != null || packages.isNotEmpty()
    }

    /** One textual edit. [offset] is its place but never its identity: the text must still say [old]. */
    data class Change(val file: String, val offset: Int, val old: String, val new: String)

    /** The parsed answer, before anything is checked against the file it would touch. */
    data class Answer(
        val explanation: String,
        val patch: Patch? = null,
        val packages: List<String> = emptyList()
    ) {
        data class Patch(
            val file: String,
            val startLine: Int,
            val endLine: Int,
            val replacement: String
        )
    }

    const val CONTEXT = 15
    const val SOURCE_BUDGET = 8_000
    const val PREAMBLE_LINES = 60
    const val PREAMBLE_LINE_LENGTH = 500
    const val LOG_LINES = 40
    const val LOG_LINE_LENGTH = 500
    const val PACKAGE_LIMIT = 3
    const val EXPLANATION_LENGTH = 2_000
    const val REPLACEMENT_LINES = 60

    fun request(
        issue: CompileIssue,
        files: Collection<String>,
        text: (String) -> String?,
        main: String?,
        compiler: String?,
        log: String?,
        language: String,
        sourceBudget: Int = SOURCE_BUDGET
    ): Request {
        var file = issue.file.takeIf { it in files }
        val source = file?.let(text)
        var lines = listOf<String>()
        var firstLine = 0
        var ending = "\n"
        if (file != null && source != null) {
            // One "\r\n" anywhere makes the whole file count as CRLF for rejoining.
            ending = if ("\r\n" in source) "\r\n" else "\n"
            val all = splitLines(source).let {
                // A trailing newline leaves one empty last element, which is dropped. An empty
                // file still keeps its one empty line.
                if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it
            }
            // A missing or out-of-range line is clamped to 1..all.size. all is never empty,
            // because split always yields at least one element.
            val target = (issue.line ?: 1).coerceAtLeast(1).coerceAtMost(all.size)
            var start = maxOf(1, target - CONTEXT)
            var end = minOf(all.size, target + CONTEXT)
            // budget is in characters, so it is the range of lines that shrinks and never the line of the error.
            fun size() = (start..end).sumOf { all[it - 1].length + 1 }
            // Each step drops a line from whichever side is farther from the target, and the start
            // side on a tie. The loop ends when the range fits or only the target line is left.
            while (size() > sourceBudget && (start < target || end > target)) {
                if (target - start >= end - target) start++ else end--
            }
            if (size() <= sourceBudget) {
                firstLine = start
                lines = all.subList(start - 1, end).toList()
            } else {
                file = null
            }
        } else file = null
        val preamble = main?.let { text(it)?.let(::preambleLines) } ?: emptyList()
        val log = log?.let { logExcerpt(it, issue) } ?: emptyList()
        return Request(
            issue, file, firstLine, lines, ending, main, preamble, log,
            compiler.orEmpty().ifEmpty { "automatic" }, language
        )
    }

    fun system(language: String) = """
        You help a person fix one error from compiling their LaTeX document. You are given the error, where it happened, the LaTeX engine, the document's \documentclass and \usepackage lines, the numbered lines around the error and the part of TeX's log about it.

        Reply with one JSON object and nothing else, in this form:
        {"explanation": "...", "patch": {"file": "...", "startLine": 1, "endLine": 1, "replacement": "..."}, "packages": []}

        explanation: what went wrong and what to change, in one to three short sentences of plain text, in the language whose BCP 47 tag is $language.
        patch: replace the lines startLine to endLine (both included, among the numbered lines shown, in that file) with replacement, their new text without line numbers. Change as little as you can. Use null when the fix is not in the lines shown or you are not sure.
        packages: the names of packages to load with \usepackage in the preamble when one is missing, else [].
    """.trimIndent()

    fun preambleLines(main: String): List<String> {
        val lines = mutableListOf<String>()
        val lead = listOf("\\documentclass", "\\usepackage", "\\RequirePackage")
        for (line in splitLines(main)) {
            val at = line.trimStart(' ', '\t')
            if (at.startsWith("\\begin{document}")) break
            if (lead.none(at::startsWith)) continue
            // The line is kept with its indentation, only cut to PREAMBLE_LINE_LENGTH.
            lines.add(line.take(PREAMBLE_LINE_LENGTH))
            if (lines.size == PREAMBLE_LINES) break
        }
        return lines
    }

    /**
     * The part of TeX's log about [issue]: from the line that reports it up to the next error or
     * [LOG_LINES] lines, trailing blank lines dropped.
     */
    fun logExcerpt(log: String, issue: CompileIssue): List<String> {
        val lines = splitLines(log)
        val file = issue.file
        val line = issue.line
        // A log line in the "file:line: message" form is preferred. It is tried only when the
        // issue has both a file and a line.
        val found = if (file == null || line == null) -1 else
            lines.indexOfFirst { it.endsWith(":$line: ${issue.message}") && it.contains(file) }
        // Otherwise the excerpt starts at a "! message" line, then at any line containing the
        // message.
        val at = found.takeIf { it >= 0 }
            ?: lines.indexOf("! ${issue.message}").takeIf { it >= 0 }
            ?: lines.indexOfFirst { issue.message in it }.takeIf { it >= 0 }
            ?: return emptyList()
        val out = mutableListOf(lines[at].take(LOG_LINE_LENGTH))
        for (next in lines.drop(at + 1)) {
            if (out.size >= LOG_LINES || startsError(next)) break
            out.add(next.take(LOG_LINE_LENGTH))
        }
        while (out.lastOrNull()?.isBlank() == true) out.removeAt(out.lastIndex)
        return out
    }

    /**
     * The lazy run of up to 300 characters without a colon matches a "path:line: " prefix.
     */
    private val ERROR_LINE = Regex("^\\.?/?[^:\\n]{1,300}?:\\d+: ")

    fun startsError(line: String) = line.startsWith("! ") || ERROR_LINE.containsMatchIn(line)

    fun splitLines(text: String) = text.split('\n').map { it.removeSuffix("\r") }

    /**
     * Reads the model's answer. Recovers the explanation from an answer that ignored the contract,
     * drops a patch that lacks any of its fields, and invents nothing: empty is no answer.
     */
    fun answer(raw: String): Answer? {
        val text = raw.trim()
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // The object runs from the first '{' to the last '}', which skips prose or code fences
        // around it.
        val obj = if (start < 0 || start >= end) null else jsonObjectOf(text.substring(start, end + 1))
        if (obj != null) {
            val explanation = obj.string("explanation")?.trim().orEmpty()
            val patch = (obj["patch"] as? JsonObject)?.let { p ->
                Answer.Patch(
                    file = p.string("file") ?: return@let null,
                    startLine = p.int("startLine") ?: return@let null,
                    endLine = p.int("endLine") ?: return@let null,
                    replacement = p.string("replacement") ?: return@let null
                )
            }
            val packages = (obj["packages"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
            val answer = Answer(explanation.take(EXPLANATION_LENGTH), patch, packages)
            // An object with no explanation, no complete patch and no packages counts as no
            // answer.
            return answer.takeIf { it.explanation.isNotEmpty() || patch != null || packages.isNotEmpty() }
        }
        // An answer that ignored the contract is still worth its words; a truncated object is not.
        return text.takeIf { it.isNotEmpty() && !it.startsWith("{") && !it.startsWith("```") }
            ?.let { Answer(it.take(EXPLANATION_LENGTH)) }
    }

    /** Checks an answer against the request it answers: a line patch survives only within what was shown. */
    fun suggestion(answer: Answer, request: Request, text: (String) -> String?): Suggestion {
        // A leading "./" in the model's path is ignored. The range must lie wholly within the
        // lines that were numbered in the request.
        val patch = answer.patch?.takeIf { p ->
            request.file != null && p.file.removePrefix("./") == request.file &&
                p.startLine >= request.firstLine && p.endLine <= request.lastLine &&
                p.startLine <= p.endLine
        }?.let { p ->
            val original = request.lines.subList(
                p.startLine - request.firstLine, p.endLine - request.firstLine + 1).toList()
            // request.file is non-null here, because the filter above required it.
            Suggestion.LinePatch(request.file!!, p.startLine, p.endLine, original,
                replacementLines(p.replacement, p.startLine), request.lineEnding)
                .takeIf { it.replacement.size <= REPLACEMENT_LINES && it.replacement != original }
        }
        var packages = mutableListOf<String>()
        val source = request.main?.let(text)
        if (source != null) {
            for (name in answer.packages.map(String::trim)) {
                // Names are trimmed and deduplicated, capped at PACKAGE_LIMIT, and skipped when
                // the preamble already loads them.
                if (isPackageName(name) && name !in packages && packages.size < PACKAGE_LIMIT &&
                    !Preamble.loads(source, name)) packages.add(name)
            }
            // With nowhere to put it, a package is no edit at all.
            if (packages.isNotEmpty() && Preamble.insertionPoint(source) == null) packages = mutableListOf()
        }
        return Suggestion(answer.explanation, patch, packages, request.main)
    }

    /**
     * The lines of a replacement, without one trailing line break, and without the line numbers
     * when every line starts with its own number and a tab.
     */
    fun replacementLines(text: String, start: Int): List<String> {
        // Only one trailing line break is removed. Any further blank lines stay part of the
        // replacement.
        val body = when {
            text.endsWith("\r\n") -> text.dropLast(2)
            text.endsWith("\n") -> text.dropLast(1)
            else -> text
        }
        val lines = splitLines(body)
        // The return leaves the whole function, so one line without its own number keeps every
        // line as it came. With start 12, "12\tfoo" and "13\tbar" become "foo" and "bar".
        lines.forEachIndexed { i, line ->
            if (!line.startsWith("${start + i}\t")) return lines
        }
        return lines.mapIndexed { i, line -> line.removePrefix("${start + i}\t") }
    }

    private val PACKAGE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

    fun isPackageName(name: String) = name.length <= 64 && PACKAGE_NAME.matches(name)

    /**
     * The edits a suggestion makes, or null when it cannot be applied: when a file cannot be read,
     * the patched lines are not found once as whole lines, the preamble has no place for a package,
     * or two changes to one file overlap.
     */
    fun changes(suggestion: Suggestion, text: (String) -> String?): List<Change>? {
        val changes = mutableListOf<Change>()
        suggestion.patch?.let { patch ->
            val source = text(patch.file) ?: return null
            // The offset is only a hint. place moves the edit to the one whole-line match of the
            // original lines when the file has shifted.
            val change = place(
                Change(patch.file, lineStart(patch.startLine, source), patch.original.joinToString(patch.lineEnding),
                    patch.replacement.joinToString(patch.lineEnding)),
                source, wholeLines = true) ?: return null
            changes.add(change)
        }
        val main = suggestion.main
        if (suggestion.packages.isNotEmpty() && main != null) {
            val source = text(main) ?: return null
            // The preamble is checked again because the main file may have changed since the
            // suggestion was made.
            val packages = suggestion.packages.filterNot { Preamble.loads(source, it) }
            if (packages.isNotEmpty()) {
                val at = Preamble.insertionPoint(source) ?: return null
                // Each package gets its own leading line break, so the insertion never joins the
                // line before it.
                changes.add(Change(main, at, "", packages.joinToString("") { "\n\\usepackage{$it}" }))
            }
        }
        // Changes are compared per file, because offsets in different files never collide.
        if (changes.groupBy(Change::file).values.any(::overlap)) return null
        return changes
    }

    /**
     * [applied] placed in the current text of each file: at its own offset when it still fits there,
     * else at the only place its old text still is. Null when any of them cannot be placed.
     */
    fun undoing(applied: List<Change>, text: (String) -> String?): List<Change>? {
        return applied.map { change ->
            val source = text(change.file) ?: return null
            place(change, source, wholeLines = false) ?: return null
        }
    }

    /** [text] with [changes] applied, and the changes that undo them; null when they overlap or do not fit. */
    fun apply(changes: List<Change>, text: String): Pair<String, List<Change>>? {
        val applied = changes.sortedBy(Change::offset)
        if (overlap(applied)) return null
        // An edit whose old text is not where it claims to be is an edit against a file that changed.
        if (applied.any { !fits(it, text) }) return null
        val result = StringBuilder()
        val held = mutableListOf<Change>()
        var source = 0
        var grew = 0
        for (change in applied) {
            result.append(text, source, change.offset).append(change.new)
            // The undo entry swaps old and new and shifts its offset by how much earlier changes
            // grew. For example, if "ab" at 10 became "abcd", a later change at 20 is undone at
            // 22.
            held.add(Change(change.file, change.offset + grew, change.new, change.old))
            grew += change.new.length - change.old.length
            source = change.offset + change.old.length
        }
        return result.append(text, source, text.length).toString() to held
    }

    /** [change] as it reads in [text] now, at its own offset or at the only place [change].old still is. */
    fun place(change: Change, text: String, wholeLines: Boolean): Change? {
        if (fits(change, text) && (!wholeLines || isWholeLines(change.offset, change.old.length, text))) return change
        // An empty old text would match at every offset, so it can only stay where it was put.
        if (change.old.isEmpty()) return null
        val at = mutableListOf<Int>()
        var from = 0
        while (true) {
            val next = text.indexOf(change.old, from)
            if (next < 0) break
            if (!wholeLines || isWholeLines(next, change.old.length, text)) at.add(next)
            // Searching from next + 1 also counts overlapping matches, so an ambiguous old text
            // gives two places and singleOrNull returns null.
            from = next + 1
        }
        return at.singleOrNull()?.let { change.copy(offset = it) }
    }

    /** Whether [text] still reads [change].old at its offset. */
    private fun fits(change: Change, text: String) =
        change.offset >= 0 && change.offset + change.old.length <= text.length &&
            text.startsWith(change.old, change.offset)

    private fun isWholeLines(at: Int, length: Int, text: String): Boolean {
        val end = at + length
        // A line may end in "\r\n", so a match ending just before '\r' still counts as whole
        // lines.
        return (at == 0 || text[at - 1] == '\n') && (end == text.length || text[end] == '\n' || text[end] == '\r')
    }

    private fun overlap(changes: List<Change>) =
        changes.sortedBy(Change::offset).zipWithNext().any { (a, b) -> a.offset + a.old.length > b.offset }

    /** The offset where [line] (1-based) starts, or the end of the file for a line that is not there. */
    fun lineStart(line: Int, text: String): Int {
        var at = 0
        repeat(line - 1) {
            val next = text.indexOf('\n', at)
            // A line past the end of the file maps to text.length.
            if (next < 0) return text.length
            at = next + 1
        }
        return at
    }
}
