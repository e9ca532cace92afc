package com.bradania.latex.core

/**
 * A simple table: a [tabular], and optionally the [table] float that
 * wraps it with a caption and label.
 *
 * Rules live in [rules], one flag per boundary — above row 0 at index 0
 * through below the last row at index [rows] — and when [booktabs] is
 * set they render as `\toprule`/`\midrule`/`\bottomrule`, which need
 * booktabs; when unset, as `\hline`. [Rules] presets are just helpers
 * that set common combinations of these flags; any subset is equally
 * allowed, and [preset] reports which preset, if any, the current flags
 * match.
 *
 * [verticalLines] adds `|` rules between the columns and at both outer
 * edges of the tabular.
 */
data class Tabular(
    /** The body: [rows] × [columns], in the order they are typed. */
    val cells: List<List<String>>,
    /** One per column — this is also where [columns] comes from. */
    val alignments: List<Align>,
    /** One flag per boundary, top to bottom: [rows]+1 entries. */
    val rules: List<Boolean> = Rules.HEADER.places(cells.size),
    /** Render [rules] as booktabs rules; needs `\usepackage{booktabs}`. */
    val booktabs: Boolean = false,
    /** Vertical rules between and around the columns. */
    val verticalLines: Boolean = false,
    /** Wrap in `table`, with `\centering`. */
    val float: Boolean = false,
    val caption: String = "",
    val label: String = "",
) {
    init {
        require(alignments.isNotEmpty() && cells.isNotEmpty())
        require(cells.all { it.size == alignments.size })
        require(rules.size == cells.size + 1)
    }

    val rows: Int get() = cells.size
    val columns: Int get() = alignments.size

    /** The rule convention these rules match, if any. */
    val preset: Rules? get() = Rules.entries.firstOrNull { it.places(rows) == rules }

    fun withRules(r: Rules): Tabular = copy(rules = r.places(rows))

    fun cell(row: Int, column: Int, text: String): Tabular =
        copy(cells = cells.mapIndexed { r, line ->
            if (r == row) line.mapIndexed { c, old -> if (c == column) text else old } else line
        })

    fun align(column: Int, a: Align): Tabular =
        copy(alignments = alignments.mapIndexed { c, old -> if (c == column) a else old })

    fun insertRow(at: Int = rows): Tabular {
        // An out-of-range position is clamped instead of throwing. The default, rows, appends.
        val i = at.coerceIn(0, rows)
        val body = cells.toMutableList().apply { add(i, List(columns) { "" }) }
        // A matching preset is recomputed for the new row count; otherwise
        // the new row gets no rule below it and the other flags shift along.
        val moved = preset?.places(rows + 1) ?: rules.toMutableList()
            .apply { add(i + 1, false) }
        // A matching preset is rebuilt for the new size, e.g. HEADER on 3 rows, [T,T,F,T], becomes
        // [T,T,F,F,T] on 4. Otherwise the flag at i+1 is the new boundary below row i, and every
        // later flag moves down one.
        return copy(cells = body, rules = moved)
    }

    fun removeRow(at: Int): Tabular {
        // The init check needs at least one row, so the last row is never removed. An out-of-range
        // index returns the table unchanged.
        if (rows <= 1 || at !in 0..<rows) return this
        // This drops the boundary below the removed row and keeps the one above it. For example,
        // [T,F,T,T] minus row 0 gives [T,T,T]. For one row, HEADER and ALL both give [T,T], so
        // preset reports HEADER, the first match.
        val moved = preset?.places(rows - 1) ?: rules.filterIndexed { index, _ -> index != at + 1 }
        return copy(cells = cells.filterIndexed { index, _ -> index != at }, rules = moved)
    }

    fun insertColumn(at: Int = columns): Tabular {
        val i = at.coerceIn(0, columns)
        return copy(
            cells = cells.map { line -> line.toMutableList().apply { add(i, "") } },
            alignments = alignments.toMutableList().apply { add(i, Align.LEFT) },
        )
    }

    fun removeColumn(at: Int): Tabular {
        // Like removeRow, this keeps at least one column to satisfy the init check.
        if (columns <= 1 || at !in 0..<columns) return this
        return copy(
            cells = cells.map { line -> line.filterIndexed { index, _ -> index != at } },
            alignments = alignments.filterIndexed { index, _ -> index != at },
        )
    }

    /** Which package the rendered table needs, or null. */
    val requiredPackage: String? get() = if (booktabs && rules.any { it }) "booktabs" else null

    /**
     * Render it as LaTeX; [indent] is put in front of every line but
     * the first.
     */
    fun latex(indent: String = ""): String {
        val out = mutableListOf<String>()
        val pad = if (float) "  " else ""
        if (float) {
            out += "\\begin{table}[htbp]"
            out += "  \\centering"
            if (caption.isNotBlank()) out += "  \\caption{${caption.trim()}}"
            if (label.isNotBlank()) out += "  \\label{${label.trim()}}"
        }
        // For example, [LEFT, CENTER] gives `|l|c|` with verticalLines and `lc` without.
        val spec = alignments.joinToString(if (verticalLines) "|" else "") { it.letter.toString() }
            .let { if (verticalLines) "|$it|" else it }
        out += "$pad\\begin{tabular}{$spec}"
        for (row in 0..rows) {
            // Boundary i is written before row i. Boundary rows comes after the last row, where
            // the loop writes no cells.
            if (rules[row]) out += "$pad  \\${rule(row)}"
            if (row < rows) {
                // Cells are trimmed and their bare `&`s escaped.
                val cells = cells[row].joinToString(" & ") { it.trim().escape() }
                out += "$pad  $cells \\\\"
            }
        }
        out += "$pad\\end{tabular}"
        if (float) out += "\\end{table}"
        // Only lines after the first get the indent.
        return out.mapIndexed { index, line -> if (index == 0) line else indent + line }
            .joinToString("\n")
    }

    /** The command spelling of boundary [row]. */
    private fun rule(row: Int): String = when {
        !booktabs -> "hline"
        row == 0 -> "toprule"
        row == rows -> "bottomrule"
        else -> "midrule"
    }

    enum class Rules {
        /** No rules at all. */
        NONE,

        /** Rules below the header, and the top and bottom of the table. */
        HEADER,

        /** A line on every boundary. */
        ALL;

        /** [rows]+1 flags for [rows] rows. */
        fun places(rows: Int): List<Boolean> = List(rows + 1) { row ->
            when (this) {
                NONE -> false
                ALL -> true
                HEADER -> row == 0 || row == rows || (row == 1 && rows > 1)
            }
        }
    }

    enum class Align(val letter: Char) { LEFT('l'), CENTER('c'), RIGHT('r') }

    /**
     * A parsed table found on a cursor.
     */
    data class Found(
        val start: Int,
        val end: Int,
        val table: Tabular,
        /** The table sits inside some other float. */
        val inOtherFloat: Boolean,
    )

    companion object {
        private val floats = setOf("table", "table*")

        /** A blank, left-aligned table of [rows] × [columns]. */
        fun empty(rows: Int = 3, columns: Int = 3): Tabular = Tabular(
            cells = List(rows) { List(columns) { "" } },
            alignments = List(columns) { Align.LEFT },
        )

        /** Escapes every `&` that no backslash precedes already. */
        private fun String.escape(): String = buildString {
            for (index in this@escape.indices) {
                val c = this@escape[index]
                // An `&` already written as `\&` is kept as it is. For example, `a&b` becomes
                // `a\&b` and `a\&b` stays unchanged, so parsed cells render back the same.
                if (c == '&') if (index != 0 && this@escape[index - 1] == '\\') {
                    append(c)
                } else {
                    append("\\&")
                }
                else append(c)
            }
        }

        /**
         * The innermost tabular around [cursor], parsed together with its
         * table float when that float is a simple one; null when there is
         * none or it does not parse.
         */
        @Suppress("NestedBlockDepth")
        fun at(text: String, cursor: Int): Found? {
            val marks = TeXSource.environmentMarks(TeXSource.masked(text))
            // Each end pairs with the latest open begin of the same name. An end with no begin is
            // dropped, and a begin that is never closed never pairs.
            fun pairs(names: Set<String>) = buildList {
                val open = mutableListOf<TeXSource.EnvironmentMark>()
                for (mark in marks) if (mark.name in names) {
                    if (mark.begin) open += mark
                    else open.indexOfLast { it.name == mark.name }
                        .takeIf { it >= 0 }?.let { index ->
                            add(open.removeAt(index) to mark)
                        }
                }
            }

            // Of the tabulars whose range holds the cursor, the innermost is the one that starts
            // latest. Both ends are inclusive.
            val tabular = pairs(setOf("tabular"))
                .filter { (begin, end) -> cursor in begin.start..end.end }
                .maxByOrNull { it.first.start } ?: return null
            val float = pairs(FileFacts.FLOATS.keys)
                .filter { (begin, end) ->
                    begin.start < tabular.first.start && end.end > tabular.second.end
                }
                .maxByOrNull { it.first.start }
            // Only table and table* are parsed as the wrapper. If that parse fails, the bare
            // tabular is returned with inOtherFloat set.
            if (float != null && float.first.name in floats) {
                val source = text.substring(float.first.start, float.second.end)
                parse(source)?.let { return Found(float.first.start, float.second.end, it, false) }
            }
            val source = text.substring(tabular.first.start, tabular.second.end)
            return parse(source)?.let {
                Found(tabular.first.start, tabular.second.end, it, float != null)
            }
        }

        /**
         * Parse [source] as a bare tabular, or as a table float that
         * wraps exactly one tabular with only caption, label and
         * centering around it. Null for anything else: column specs
         * that are not plain l/c/r runs, spanning cells, partial rules,
         * anything the grammar cannot express.
         */
        fun parse(source: String): Tabular? {
            // Anything that masking changes is not a simple table.
            if (TeXSource.masked(source) != source) return null
            val trimmed = source.trim()
            if (trimmed.startsWith("\\begin{table")) return parseFloat(trimmed)
            return parseTabular(trimmed)
        }

        private fun parseFloat(source: String): Tabular? {
            var rest = source
            // The placement argument is matched but thrown away. latex() always writes `[htbp]`.
            val head = Regex("""^\\begin\{(table\*?)}\s*(\[[^\]]*])?""").find(rest) ?: return null
            val name = head.groupValues[1]
            val close = "\\end{$name}"
            if (!rest.endsWith(close)) return null
            rest = rest.substring(head.range.last + 1, rest.length - close.length)
            val begin = rest.indexOf("\\begin{tabular}")
            // Using the last `\end` with the first `\begin` spans every tabular inside the float.
            // A second one then shows up as a nested `\begin{tabular` and notSimple rejects it.
            val finish = rest.lastIndexOf("\\end{tabular}")
            if (begin < 0 || finish < begin) return null
            val tabular = parseTabular(rest.substring(begin, finish + "\\end{tabular}".length))
                ?: return null
            var remaining = rest.substring(0, begin) + rest.substring(finish + "\\end{tabular}".length)
            // only caption, label and \centering may surround the tabular
            var caption = ""
            var label = ""
            // Only the first `\caption` and `\label` are taken. A second one is left in remaining
            // and fails the blank check below.
            for (name in listOf("caption", "label")) {
                val at = remaining.indexOf("\\$name")
                if (at < 0) continue
                val args = TeXSource.arguments(remaining, at + name.length + 1, 1, false)
                // An optional argument, such as a short caption, has nowhere to go in a Tabular.
                if (args.optional.isNotEmpty()) return null
                val value = args.mandatory.firstOrNull()?.of(remaining)?.trim() ?: return null
                if (name == "caption") caption = value else label = value
                remaining = remaining.substring(0, at) + remaining.substring(args.end)
            }
            // latex() always writes `\centering` back, so its presence or absence is not kept.
            if (remaining.replace("\\centering", "").isNotBlank()) return null
            return tabular.copy(float = true, caption = caption, label = label)
        }

        private val booktabsRules = setOf("toprule", "midrule", "bottomrule")

        @Suppress("ReturnCount")
        private fun parseTabular(source: String): Tabular? {
            if (!source.startsWith("\\begin{tabular}") || !source.endsWith("\\end{tabular}")) return null
            val args = TeXSource.braced(source, "\\begin{tabular}".length) ?: return null
            val spec: String = args.second.filterNot(Char::isWhitespace)
            val plain = spec.filter { it != '|' }
            if (plain.isEmpty() || plain.any { it !in "lcr" }) return null
            // bars only in the exact form |l|c|r|
            val bars = spec.contains('|')
            // For example, `|l|c|` passes, while `l|c` and `||l||` do not. This is the same form
            // latex() writes.
            if (bars && spec != "|${plain.toList().joinToString("|")}|") return null
            val alignments = plain.map { letter -> Align.entries.first { it.letter == letter } }
            val body = source.substring(args.first, source.length - "\\end{tabular}".length)
            // Spanning cells, partial rules, extra spacing, nested
            // tabulars and `\\[` skips are beyond what a Tabular holds.
            if (notSimple.containsMatchIn(body)) return null
            val cells = mutableListOf<List<String>>()
            val rules = mutableListOf<String?>()
            val lines = split(body, "\\\\")
            for ((index, line) in lines.withIndex()) {
                var row = line.trim()
                // Rules in front of this row's first cell.
                var rule: String? = null
                @Suppress("LoopWithTooManyJumpStatements")
                while (row.startsWith("\\")) {
                    val end = TeXSource.commandEnd(row, 0)
                    val name = row.substring(1, end)
                    // Any other command ends the rule scan and stays in the first cell's text.
                    if (name != "hline" && name !in booktabsRules) break
                    // Each boundary has only one flag, so a doubled rule such as `\hline\hline`
                    // cannot be held.
                    if (rule != null) return null
                    rule = name
                    row = row.substring(end).trim()
                }
                rules += rule
                // An empty piece after the last break is no row.
                if (index == lines.size - 1 && row.isEmpty()) break
                val values = split(row, "&").map { it.trim() }
                if (values.size > alignments.size) return null
                // Short rows are padded with empty cells.
                cells += values + List(alignments.size - values.size) { "" }
            }
            // An empty body has no rows, and init would reject it.
            if (cells.isEmpty()) return null
            // Boundaries after the last parsed rule have none.
            while (rules.size <= cells.size) rules += null
            // Mixing \hline with booktabs rules has no single spelling.
            val used = rules.filterNotNull().toSet()
            if ("hline" in used && used.any { it in booktabsRules }) return null
            return Tabular(
                cells = cells,
                alignments = alignments,
                rules = rules.map { it != null },
                booktabs = used.any { it in booktabsRules },
                verticalLines = bars,
            )
        }

        /** What the simple row layout can't hold. */
        private val notSimple = Regex(
            """\\(?:multicolumn|multirow|cline|cmidrule|addlinespace|begin\s*\{tabular)""" +
                """|\\\\\s*\[""",
        )

        /**
         * Splits [text] at [separator] outside braces; a backslash
         * skips the character after it.
         */
        private fun split(text: String, separator: String): List<String> {
            val pieces = mutableListOf<String>()
            var depth = 0
            var start = 0
            var index = 0
            while (index < text.length) {
                when {
                    // The separator is tested before the backslash skip, so the `\\` row break
                    // still splits at depth 0. With `&`, the escape branch swallows `\&` before it
                    // can match.
                    depth == 0 && text.startsWith(separator, index) -> {
                        pieces += text.substring(start, index)
                        index += separator.length
                        start = index
                    }
                    // Skipping the next character keeps `\&`, `\{` and `\}` from splitting or
                    // changing the depth.
                    text[index] == '\\' -> index += 2
                    text[index] == '{' -> { depth++; index++ }
                    // Once an unmatched `}` makes depth negative, no later separator splits.
                    text[index] == '}' -> { depth--; index++ }
                    else -> index++
                }
            }
            pieces += text.substring(start)
            return pieces
        }
    }
}
