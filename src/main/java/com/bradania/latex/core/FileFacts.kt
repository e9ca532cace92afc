package com.bradania.latex.core

/**
 * Labels, definitions, outline marks and citations found in one file.
 *
 * - Captions are read **per environment.** A figure holding two `subfigure`
 *   environments contains two `\caption`s; the parent's is the last one outside
 *   them. Only when there is none does the first caption stand in.
 * - A label belongs to the **nearest enclosing float, by position**.
 * - An equation label is described by the text of the row it is on.
 */
class FileFacts(val path: String, text: String) {

    val labels = ArrayList<Label>()

    val commands = ArrayList<CommandDef>()
    val environments = ArrayList<String>()

    /** Sorted by offset. */
    val marks = ArrayList<Mark>()

    /** Citation keys used in the file. */
    val citations: List<String> = Citations.keys(text)

    /**
     * Everything below runs on the masked text, but display math regions come from the raw text;
     * their offsets are compared directly with positions in m. Floats are found before the command
     * scan so each label can look up its enclosing float, and float outline items are added after
     * the scan, which is why marks must be sorted at the end.
     */
    init {
        val m = TeXSource.masked(text)
        val lines = LineIndex(m)

        val floats = floats(m)
        // Only display math in a named environment is kept, so inline math never gives a label an
        // equation description.
        val equations = MathRegions.all(text).filter { it.environment != null && it.display }

        // The latest heading seen so far; a label in neither display math nor a float is described
        // by it.
        var heading: Pair<OutlineItem.Kind, String>? = null

        for ((start, bodyStart) in TeXSource.commands(m)) {
            val name = m.substring(start + 1, bodyStart)

            val kind = HEADINGS[name]
            if (kind != null) {
                val args = TeXSource.arguments(m, bodyStart, 1)
                // A heading command with no mandatory argument is skipped entirely and leaves the
                // current heading unchanged.
                val title = args.mandatory.firstOrNull()?.of(m)?.let(TeXSource::plain) ?: continue
                heading = kind to title
                // The outline entry takes a label only if `\label` follows the title, with nothing
                // but spaces between them.
                val item = OutlineItem(kind, title, labelAfter(m, args.end), path, lines.line(start), start)
                marks.add(Item(item))
                continue
            }

            if (name == "label") {
                val label = TeXSource.braced(m, bodyStart)?.second ?: continue
                // Floats are listed in order of their begin, and figures inside a frame get their
                // own entry. For a label in a figure within a frame, the last match is therefore
                // the figure, not the frame.
                val float = floats.lastOrNull { start in it.range }
                val math = equations.firstOrNull { start in it.bodyStart..it.bodyEnd }

                val row = math?.let { equationRow(m, it, start) }
                // Precedence is display math, then the enclosing float, then the current heading.
                val item = when {
                    // A label inside display math is described by the row it is on.
                    math != null -> Label(label, path, lines.line(start), OutlineItem.Kind.EQUATION, row)
                    float != null -> Label(label, path, lines.line(start), float.kind, float.caption)
                    else -> Label(label, path, lines.line(start), heading?.first, heading?.second)
                }
                labels.add(item)

                // Equations outside a float, or inside a frame, also get an outline entry.
                if (math != null && (float == null || float.kind == OutlineItem.Kind.FRAME)) {
                    marks.add(Item(OutlineItem(OutlineItem.Kind.EQUATION, row.orEmpty(), label, path, lines.line(start), start)))
                }
                continue
            }

            if (name in INCLUDES) {
                // A malformed include, for example one with an empty file argument, adds no mark.
                includeTarget(m, name, bodyStart)?.let { marks.add(Include(it, start)) }
                continue
            }

            if (name in DEFINITIONS) {
                definition(m, name, bodyStart)?.let(commands::add)
                continue
            }

            if (name in ENVIRONMENT_DEFINITIONS) {
                // Reading zero mandatory arguments only steps past any leading optional ones. The
                // next braced group is the environment name: `\newtheorem{theorem}{Theorem}` adds
                // "theorem". Names with any character other than a letter, a digit or '*' are
                // dropped.
                val fixed = TeXSource.arguments(m, bodyStart, 0).end
                TeXSource.braced(m, fixed)?.second
                    ?.takeIf { it.isNotEmpty() && it.all { ch -> ch.isLetterOrDigit() || ch == '*' } }
                    ?.let(environments::add)
            }
        }

        // Each float's outline item sits at its begin offset, after every heading and equation
        // mark already collected.
        for (f in floats) marks.add(Item(OutlineItem(f.kind, f.caption.orEmpty(), f.label, path, lines.line(f.range.first), f.range.first)))
        // A stable sort by offset, so marks at the same offset keep their insertion order.
        if (marks.size > 1) marks.sortBy { it.offset }
    }

    // ─── Floats ────────────────────────────────────────────────────────────

    private class Float(val kind: OutlineItem.Kind, val range: IntRange, val caption: String?, val label: String?)

    /**
     * Pairs each begin of a listed environment with the first later end of the same name; an
     * unmatched begin yields nothing. Caption, frametitle and label commands are each collected
     * once, as pairs of command start and body start.
     */
    private fun floats(m: String): List<Float> {
        val out = ArrayList<Float>()
        val environments = TeXSource.environmentMarks(m)
        val captions = TeXSource.commands(m, setOf("caption")).toList()
        val frametitles = TeXSource.commands(m, setOf("frametitle")).toList()
        val labels = TeXSource.commands(m, setOf("label")).toList()

        var i = 0
        while (i < environments.size) {
            val begin = environments[i]
            val kind = if (begin.begin) ENVIRONMENT_ITEMS[begin.name] else null
            val close = if (kind != null) {
                (i + 1 until environments.size).firstOrNull { !environments[it].begin && environments[it].name == begin.name }
            } else null

            if (kind != null && close != null) {
                val end = environments[close]
                // Frames do not skip their nested environments, so figures and tables inside a
                // frame are still read as floats of their own.
                if (kind == OutlineItem.Kind.FRAME) {
                    val title = frameTitle(m, begin.end, end.start, frametitles)
                    // A frame takes the first label anywhere in its body.
                    out.add(Float(kind, begin.start..end.end, title?.ifEmpty { null }, firstLabel(labels, end, m, begin.end)))
                } else {
                    // Everything between belongs to this float — *or* to one of its
                    // sub-floats, whose captions must not be stolen.
                    val inside = environments.subList(i + 1, close)
                    val mine = captions.filter { it.first in begin.end until end.start }
                    val own = mainCaption(inside, mine)

                    val caption = own?.let { TeXSource.arguments(m, it.second, 1).mandatory.firstOrNull()?.of(m)?.let(TeXSource::plain) }
                    // The label is searched from the chosen caption onward, so a label placed
                    // before that caption, such as one in a subfigure, is not taken as the float's
                    // label.
                    out.add(Float(kind, begin.start..end.end, caption?.ifEmpty { null }, firstLabel(labels, end, m, own?.second ?: begin.end)))
                    // Environments nested in this float are not read on their own.
                    i = close
                }
            }
            i++
        }
        return out
    }

    /** The caption that closes the parent, not any of the sub-captions nested inside it. */
    private fun mainCaption(inside: List<TeXSource.EnvironmentMark>, mine: List<Pair<Int, Int>>): Pair<Int, Int>? {
        // Each sub-float spans from its begin to the first later end of the same name. Example:
        // subfigure captions at 100 and 200 and a parent caption at 300 give 300. Without the 300
        // caption, no caption lies outside the sub-floats, so the one at 100 stands in.
        val nested = inside
            .filter { it.begin && it.name in SUBFLOATS }
            .mapNotNull { inner ->
                inside.firstOrNull { !it.begin && it.name == inner.name && it.start > inner.start }
                    ?.let { inner.start..it.end }
            }
        val after = mine.lastOrNull { caption -> nested.none { caption.first in it } }
        return after ?: mine.firstOrNull()
    }

    /**
     * Returns the name in the first `\label` between from and the end of the environment that has
     * a braced argument.
     */
    private fun firstLabel(labels: List<Pair<Int, Int>>, end: TeXSource.EnvironmentMark, m: String, from: Int): String? =
        labels.filter { it.first in from until end.start }.firstNotNullOfOrNull { TeXSource.braced(m, it.second)?.second }

    /**
     * A braced argument directly after `\begin{frame}` wins; otherwise the first `\frametitle`
     * inside the body is used. Either is passed through plain.
     */
    private fun frameTitle(m: String, bodyStart: Int, bodyEnd: Int, titles: List<Pair<Int, Int>>): String? {
        val argumentTitle = TeXSource.arguments(m, bodyStart, 1, false).mandatory.firstOrNull()?.of(m)
        val bodied = argumentTitle ?: titles.firstOrNull { it.first in bodyStart until bodyEnd }?.let { TeXSource.braced(m, it.second)?.second }
        return bodied?.let(TeXSource::plain)
    }

    // ─── Equations ─────────────────────────────────────────────────────────

    /**
     * The row this label numbers, from text that is guaranteed to be on it.
     *
     * Everything earlier on the line is the tail of *this* row; everything after
     * ends before the next one. The label itself is excised.
     */
    private fun equationRow(m: String, eq: MathRegions.Region, label: Int): String {
        // The text before is cut at the start of the line or of the math body, whichever is later.
        // The text after is cut at the end of the line or of the body.
        val lineStart = TeXSource.lineStart(m, label)
        val labelGroup = TeXSource.braced(m, label + "\\label".length)
        // The first element of the braced result is the offset just past the label's group. With
        // no group, the text resumes right after `\label`.
        val after = labelGroup?.first ?: label + "\\label".length
        val before = m.substring(maxOf(lineStart, eq.bodyStart), label)
        val next = m.substring(after, minOf(TeXSource.lineEnd(m, label), eq.bodyEnd))
        // When the label stands alone on its line, the whole row around it, between the nearest
        // row breaks or the body bounds, is used instead.
        val row = (before + next).ifBlank {
            // Searches backwards from just before the label for a `\\` row break and starts after
            // it, clamped to the body start.
            val rowStart = m.lastIndexOf("\\\\", label - 2).let { if (it < eq.bodyStart) eq.bodyStart else it + 2 }
            // The row ends at the next `\\` after the label, or at the body end if there is none
            // within the body.
            val rowEnd = m.indexOf("\\\\", after).let { if (it < 0 || it > eq.bodyEnd) eq.bodyEnd else it }
            m.substring(rowStart, label) + m.substring(after, maxOf(after, rowEnd))
        }
        // Example: `a &= b + c \label{eq:x} \\` gives "a = b + c". Row breaks and `&` become
        // spaces, whitespace runs collapse, and the result is capped at 60 characters.
        return row.replace("\\\\", " ").replace("&", " ")
            .trim()
            .split(Regex("\\s+"))
            .joinToString(" ")
            .take(60)
    }

    // ─── Macro definitions ─────────────────────────────────────────────────

    private fun definition(m: String, name: String, bodyStart: Int): CommandDef? {
        // Accepts `\newcommand*{\foo}`, `\newcommand\foo` and `\def\foo`: an optional star, then
        // the macro name with or without braces.
        var i = TeXSource.skipSpaces(m, bodyStart)
        val starred = i < m.length && m[i] == '*'
        if (starred) i = TeXSource.skipSpaces(m, i + 1)
        val braced = i < m.length && m[i] == '{'
        i = TeXSource.skipSpaces(m, if (braced) i + 1 else i)
        if (i >= m.length || m[i] != '\\') return null

        val end = TeXSource.commandEnd(m, i)
        val macro = m.substring(i + 1, end)
        // Only names made of letters count, so control symbols such as `\@` or `\,` are not
        // recorded.
        if (macro.isEmpty() || macro.any { !TeXTokens.isLetter(it) }) return null

        i = end
        if (braced) {
            i = TeXSource.skipSpaces(m, i)
            if (i >= m.length || m[i] != '}') return null
            i += 1
        }

        if (name == "def") {
            // With no `{` anywhere later, the `\def` is not recorded at all.
            val open = m.indexOf('{', i).takeIf { it >= 0 } ?: return null

            val signature = m.substring(i, open)
            // Example: `\def\pair#1#2{(#1,#2)}` has signature "#1#2" and arity 2; the body starts
            // at the opening brace.
            val arity = Regex("#[1-9]").findAll(signature).count()
            // Only a blank or parameterised signature with a found body is kept for pasting.
            val close = TeXSource.groupEnd(m, open)
            val body = if (close > 0) m.substring(open, close) else null
            // A delimited signature without parameters, such as `\def\x.{…}`, is recorded with no
            // pasteable text.
            val pasted = if (body != null && (signature.isBlank() || arity > 0)) "\\def\\$macro$signature$body" else null

            return CommandDef(macro, arity, path, pasted)
        }

        if (name == "DeclareMathOperator") {
            // Example: `\DeclareMathOperator*{\argmax}{arg\,max}` becomes
            // `\newcommand{\argmax}{\operatorname*{arg\,max}}`. Without a braced operator, the
            // macro is still recorded, with arity 0.
            val operator = TeXSource.braced(m, i) ?: return CommandDef(macro, 0, path, null)
            val display = (if (starred) "\\operatorname*{" else "\\operatorname{") + operator.second + "}"
            return CommandDef(macro, 0, path, "\\newcommand{\\$macro}{$display}")
        }

        val arguments = TeXSource.arguments(m, i, 1, false)
        // The first optional argument is the argument count; a missing or non-numeric one means 0.
        val arity = arguments.optional.firstOrNull()?.of(m)?.trim()?.toIntOrNull() ?: 0
        val body = arguments.mandatory.firstOrNull()?.of(m)

        // `\providecommand` and `\DeclareRobustCommand` are rebuilt as `\newcommand`, keeping
        // every optional argument in order.
        val pasted = body?.let { rebuilt ->
            val optional = arguments.optional.joinToString("") { saved -> "[${saved.of(m)}]" }
            "\\${if (name == "renewcommand") "renewcommand" else "newcommand"}{\\$macro}$optional{$rebuilt}"
        }
        // A second optional argument, a default value, is flagged as ambiguous.
        val ambiguous = arguments.optional.size > 1
        return CommandDef(macro, arity, path, pasted, ambiguous)
    }

    // ─── Includes ──────────────────────────────────────────────────────────

    private fun includeTarget(m: String, name: String, bodyStart: Int): String? {
        val wanted = INCLUDES.getValue(name)
        val mandatory = TeXSource.arguments(m, bodyStart, wanted, false).mandatory
        val argument = mandatory.map { it.of(m).trim() }
        // Exactly the expected number of arguments is required, and the file argument must not be
        // blank.
        if (argument.size != wanted || argument.last().isEmpty()) return null
        val joined = when {
            argument.size < 2 -> ""
            // The sub- forms resolve the directory against this file's own directory. Example: in
            // "chapters/intro.tex", `\subimport{figs/}{plot}` gives "chapters/figs/plot".
            // `\subfile` takes one argument, so it falls into the first branch.
            name.startsWith("sub") -> path.substringBeforeLast('/', "").let { if (it.isEmpty()) argument[0] else "$it/${argument[0]}" }
            else -> argument[0]
        }
        return join(joined, argument.last())
    }

    // ─── Labels ────────────────────────────────────────────────────────────

    private fun labelAfter(m: String, after: Int): String? {
        val start = TeXSource.skipSpaces(m, after)
        if (!m.startsWith("\\label", start)) return null
        return TeXSource.braced(m, start + "\\label".length)?.second
    }

    interface Mark { val offset: Int }
    class Item(val item: OutlineItem) : Mark { override val offset get() = item.offset }
    class Include(val target: String, override val offset: Int) : Mark

    companion object {
        /**
         * Heading kinds keyed by their command name, for example the command that starts a
         * section.
         */
        private val HEADINGS: Map<String, OutlineItem.Kind> =
            OutlineItem.Kind.entries.filter { it.heading }.associateBy { it.command!! }

        /** Include commands and how many mandatory arguments each takes. */
        private val INCLUDES: Map<String, Int> = buildMap {
            put("input", 1)
            put("include", 1)
            put("subfile", 1)
            // These take a directory argument before the file argument.
            for (name in listOf("import", "subimport", "inputfrom", "subinputfrom", "includefrom", "subincludefrom")) {
                put(name, 2)
            }
        }

        private val DEFINITIONS = setOf("newcommand", "renewcommand", "providecommand", "DeclareMathOperator", "def", "DeclareRobustCommand")

        private val ENVIRONMENT_DEFINITIONS = setOf("newenvironment", "renewenvironment", "newtheorem", "NewDocumentEnvironment")

        /** The environments that become outline items, and the kinds they make. */
        private val ENVIRONMENT_ITEMS: Map<String, OutlineItem.Kind> = buildMap {
            for (name in listOf("figure", "figure*", "wrapfigure", "sidewaysfigure")) put(name, OutlineItem.Kind.FIGURE)
            for (name in listOf("table", "table*", "wraptable", "sidewaystable")) put(name, OutlineItem.Kind.TABLE)
            put("frame", OutlineItem.Kind.FRAME)
        }

        /**
         * The same figure and table mapping as ENVIRONMENT_ITEMS, without frames.
         */
        val FLOATS: Map<String, OutlineItem.Kind> = buildMap {
            put("figure", OutlineItem.Kind.FIGURE)
            put("figure*", OutlineItem.Kind.FIGURE)
            put("wrapfigure", OutlineItem.Kind.FIGURE)
            put("sidewaysfigure", OutlineItem.Kind.FIGURE)
            put("table", OutlineItem.Kind.TABLE)
            put("table*", OutlineItem.Kind.TABLE)
            put("wraptable", OutlineItem.Kind.TABLE)
            put("sidewaystable", OutlineItem.Kind.TABLE)
        }

        /**
         * Environments whose captions belong to themselves, not to the float that encloses them.
         */
        private val SUBFLOATS = setOf("subfigure", "subtable", "subcaptionblock")

        private fun join(dir: String, file: String): String {
            // Example: dir "./" with file "a" becomes "./a", and the leading "./" is removed,
            // giving "a".
            val path = if (dir.isEmpty()) file else "${dir.trimEnd('/')}/$file"
            return path.removePrefix("./")
        }
    }
}
