package com.bradania.latex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.bradania.latex.core.Texts
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.latex.core.Completion
import com.bradania.latex.core.LaTeXHighlighter
import com.bradania.latex.core.LineIndex
import com.bradania.latex.core.MathRegions
import com.bradania.latex.core.PageColor
import com.bradania.latex.core.Preamble
import com.bradania.latex.core.ProjectBibliography
import com.bradania.latex.core.SpellCheck
import com.bradania.latex.core.Tabular
import com.bradania.latex.core.TeXEngine
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** The editor's background for the page colour, or null in the dark theme or without a tint. */
fun editorBackground(paper: PageColor, dark: Boolean): Color? = if (dark) null else paper.tint?.let { Color(it.argb) }

/** The highlighter kind's colour, each with a light- and a dark-themed variant. */
internal fun LaTeXHighlighter.Kind.color(dark: Boolean): Color = when (this) {
    LaTeXHighlighter.Kind.COMMENT -> if (dark) Color(0xFF8B949E) else Color(0xFF6A737D)
    LaTeXHighlighter.Kind.COMMAND -> if (dark) Color(0xFF79B8FF) else Color(0xFF1F5FBF)
    LaTeXHighlighter.Kind.ENVIRONMENT -> if (dark) Color(0xFFD2A8FF) else Color(0xFF7A3EB1)
    LaTeXHighlighter.Kind.MATH -> if (dark) Color(0xFF7EE787) else Color(0xFF1A7F37)
    LaTeXHighlighter.Kind.BRACE -> if (dark) Color(0xFFFFA657) else Color(0xFFB35900)
}

@Composable
fun SourceEditor(session: ProjectSession, model: AppModel, modifier: Modifier = Modifier, references: ProjectReferences? = null) {
    // Returning here means the state and effects below exist only while a file is selected.
    if (session.selected == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(LocalTexts.current.noFile, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    val platform = model.platform
    val scope = rememberCoroutineScope()
    val value = session.editor
    val caret = value.selection.start

    // Spell-check this file's prose.
    val spellChecker = platform.spellChecker.takeIf { model.settings.spellCheck }
    // A new SpellModel is made only when the checker changes, and the effect below closes the old
    // one.
    val spell = remember(spellChecker) { spellChecker?.let { checker -> SpellModel(checker, scope) } }
    DisposableEffect(spell) { SpellStopper(spell) }
    val index = session.index
    val declaredLanguage = remember(index, session.main) { session.main?.let { session.text(it)?.let(Preamble::language) } }
    // Falls back to the interface language when the main file declares none.
    val documentLanguage = LocalTexts.current.language.id.let { fallback -> SpellCheck.language(declaredLanguage, fallback) }
    // Re-runs whenever the text or the language changes; the running check is cancelled first.
    LaunchedEffect(spell, value.text, documentLanguage) { spell?.check(value.text, documentLanguage) }

    // The completion context is computed purely from the editor state.
    val completionContext = remember(value.text, value.selection, model.settings.completion) {
        // With a range selected there is no caret position to complete at, so completion is off.
        if (model.settings.completion && value.selection.collapsed) {
            Completion.context(value.text, caret)
        } else {
            null
        }
    }
    val citationSources = remember(
        index, model.bradania.snapshot to model.bradania.enabled, session.config.references,
    ) {
        // Without project references, the project's own bibliography is used, with its cited keys
        // collected into a set so duplicates count once.
        references?.citationSources(session.index) ?: listOf(session.index.bibliography.let { ProjectBibliography(it, session.index.citations.toSet()) })
    }
    val suggestions = remember(completionContext, index, citationSources) {
        completionContext?.let {
            Completion.suggestions(it, value.text, session.index, citationSources, session.selected)
        }.orEmpty()
    }
    var dismissedAt by remember { mutableStateOf<Int?>(null) }
    // Keyed on the list, so the highlight resets to the first entry whenever the suggestions
    // change, and the index stays below the list's size.
    var highlighted by remember(suggestions) { mutableIntStateOf(0) }
    var justAccepted by remember(suggestions) { mutableStateOf(false) }
    val currentWord = completionContext?.let { value.text.substring(it.start, it.end) }
    // A single suggestion that equals the typed word would offer nothing, so it counts as no
    // suggestion.
    val redundant = suggestions.size == 1 && suggestions[0].snippet.text == currentWord
    val showSuggestions = suggestions.isNotEmpty() &&
        dismissedAt != completionContext?.start && !redundant

    // The rendered preview of the math formula the caret sits in, when there is one.
    val mathRenderer = platform.mathRenderer?.takeIf { model.settings.mathPreview }
    val mathRegion = if (mathRenderer != null) {
        remember(value.text, caret) { MathRegions.at(value.text, caret) }
    } else {
        null
    }

    // Table row/cell operations that apply to the tabular the caret sits in.
    val tabular = remember(value.text, caret) { Tabular.at(value.text, caret) }

    var openDialog by remember { mutableStateOf<EditorDialog?>(null) }

    fun accept(suggestion: Completion.Suggestion) {
        // Unlike a spelling correction, an accepted completion is applied with remember = false,
        // so it does not become its own undo step.
        acceptSuggestion(value, session, suggestion)
    }

    Column(modifier.fillMaxSize()) {
        EditorToolbar(
            tableAtCursor = tabular != null,
            canPreview = platform.mathRenderer != null,
            preview = model.settings.mathPreview,
            onPreview = model.settings::changeMathPreview,
            engine = session.engine,
            onEngine = session::setEngine,
            onOpen = { openDialog = it },
            readMath = { MathReadMenu(model, session) },
        )
        HorizontalDivider()
        CodeArea(
            session = session,
            model = spell,
            fontSize = model.settings.editorFontSize,
            showLineNumbers = model.settings.lineNumbers,
            pageColor = model.settings.pageColor,
            modifier = Modifier.weight(1f),
            onKey = { key, shift ->
                // Tab or Enter accepts the highlighted suggestion instead of inserting a
                // line break; the arrow keys move the highlight and Escape dismisses.
                // Everything else is non-consuming and the field's own key handling takes over.
                when {
                    // Shifted Tab and Enter are never consumed here, so they reach the field even
                    // while suggestions show.
                    showSuggestions && !shift && (key == Key.Tab || key == Key.Enter || key == Key.NumPadEnter) -> {
                        accept(suggestions[highlighted])
                        // Clears any earlier dismissal so the next word's suggestions are not held
                        // back.
                        dismissedAt = null
                        justAccepted = true
                        true
                    }
                    showSuggestions && key == Key.DirectionUp -> {
                        // Adding the size before the modulo keeps the index non-negative and wraps
                        // upward: with 4 suggestions, 0 becomes (0 - 1 + 4) % 4 = 3.
                        highlighted = (highlighted - 1 + suggestions.size) % suggestions.size; true
                    }
                    showSuggestions && key == Key.DirectionDown -> {
                        // Wraps downward past the end: with 4 suggestions, 3 becomes 0.
                        highlighted = (highlighted + 1) % suggestions.size; true
                    }
                    showSuggestions && key == Key.Escape -> {
                        // A dismissal is tied to the start offset of the word being completed, so
                        // typing on in the same word keeps the strip hidden, while a word with
                        // another start shows it again.
                        dismissedAt = completionContext?.start; true
                    }
                    else -> false
                }
            },
        )
        // The rendered formula directly under the editor.
        if (mathRenderer != null && mathRegion != null) {
            MathPreview(mathRegion, value.text, session, mathRenderer)
        }
        if (showSuggestions) {
            SuggestionStrip(
                list = suggestions,
                highlighted = highlighted,
                onPick = ::accept,
            )
        } else if (spell != null) {
            // The misspelled word the caret is on, offered for one-click correction.
            val misspelled = spell.wordAt(value.text, caret)
            if (misspelled != null) {
                // The replacement covers first through last inclusive, and the caret lands after
                // it: replacing 10..14 with a 5-letter word puts the caret at 15.
                SpellingStrip(
                    model = spell,
                    word = misspelled.of(value.text),
                    onFix = { replacement ->
                        // A correction is a discrete edit, applied over start until end.
                        applySpellFix(session, misspelled, replacement)
                    },
                )
            }
        }
    }
    when (openDialog) {
        null -> Unit
        EditorDialog.FIGURE -> FigureDialog(session, model) { openDialog = null }
        EditorDialog.TABLE -> TableDialog(session, tabular) { openDialog = null }
        EditorDialog.WORDS -> WordCountDialog(session) { openDialog = null }
    }
}

@Composable
private fun CodeArea(
    session: ProjectSession, model: SpellModel?, fontSize: Int,
    showLineNumbers: Boolean, pageColor: PageColor, modifier: Modifier,
    onKey: (Key, Boolean) -> Boolean,
) {
    // Code colouring built for the active theme; rebuilt only when that changes.
    val darkTheme = LocalDarkTheme.current
    val colouring = remember(darkTheme) { LaTeXColouring(darkTheme) }
    // Line numbers are derived only when shown.
    val lineNumbers = if (showLineNumbers) rememberLineNumbers(session.editor.text, fontSize) else null
    // The editor's scroll position, kept here so a jump can read and change it.
    val scroll = rememberScrollState()
    // The text layout, captured by the text field, used to scroll a jump to the target line.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // The visible height, so a jump scrolls the target line into the upper third.
    val viewport = remember { mutableStateOf(0) }
    // Read during composition, because colorScheme cannot be read from the canvas callbacks.
    val error = MaterialTheme.colorScheme.error

    // When a jump is requested, scroll its cursor line into the upper third of the viewport. It is
    // keyed on the jump request, so it runs once per distinct jump.
    val jumpRequest = session.editorJump
    LaunchedEffect(jumpRequest) {
        // Clearing the request also restarts the effect, which then does nothing.
        if (session.editorJump == null) return@LaunchedEffect
        // An editor pane composed for the jump has no layout yet, so the jump waits for it.
        val result = snapshotFlow { layout.value }.filterNotNull().first()
        // getLineForOffset needs an offset within the text, so a selection past the end is
        // clamped.
        val offset = session.editor.selection.start.coerceIn(0, session.editor.text.length)
        val lineTop = result.getLineTop(result.getLineForOffset(offset))
        // Aims the line top a third of the viewport down, clamped at 0. For example, lineTop 900
        // and viewport 600 scroll to 700; a line near the top scrolls to 0.
        scroll.animateScrollTo(((lineTop - viewport.value / 3f).toInt()).coerceAtLeast(0))
    }

    // The code area always lays out left-to-right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        codeAreaContent(
            modifier = modifier, paper = pageColor, dark = darkTheme, scroll = scroll,
            viewport = viewport,
            session = session, gutter = lineNumbers, onKey = onKey,
            model = model, squiggleColor = error, textSizeSp = fontSize, colouring = colouring,
            layout = layout,
        )
    }
}

// Draws the numbers of the source lines visible between `from` and `to`, right-aligned
// in a column of `n.width`, on the baseline of each line's first layout row.
private fun DrawScope.drawLineNumbers(
    n: LineNumbers, layout: TextLayoutResult, textTop: Float, from: Float, to: Float
) {
    val textLength = layout.layoutInput.text.length
    // Starts at the source line holding the first character of the topmost visible row; the offset
    // is clamped to 0 because `from` can lie above the text.
    var line = n.lines.line(
        layout.getLineStart(layout.getLineForVerticalPosition((from - textTop).coerceAtLeast(0f)))
    )
    val right = n.width.toPx()
    while (line <= n.lines.count) {
        val start = n.lines.start(line)
        // A line starting past the end of the text has no layout row, so drawing stops there.
        if (start > textLength) break
        val row = layout.getLineForOffset(start)
        // Rows are in order, so the first one starting below `to` ends the visible range.
        if (layout.getLineTop(row) + textTop > to) break
        val number = n.measurer.measure(text = line.toString(), style = n.style)
        // Aligning the number's first baseline with the row's baseline keeps numbers level with
        // the text even when `n.style` differs in size.
        drawText(
            number, topLeft = Offset(
                x = right - number.size.width,
                y = textTop + layout.getLineBaseline(row) - number.firstBaseline
            )
        )
        line++
    }
}

// Zigzag underline from `from` to `to` along `y`.
private fun DrawScope.drawSquiggle(from: Float, to: Float, y: Float, color: Color) {
    val k = 2.dp.toPx()
    val p = Path().apply {
        moveTo(from, y)
        var x = from
        var up = true
        // Each step moves right by k and swaps between a peak k/2 above y and y itself; at 2 dp
        // and density 2, k is 4 px and peaks rise 2 px. The last step can pass `to` by up to k.
        while (x < to) { x += k; lineTo(x, if (up) y - k / 2f else y); up = !up }
    }
    drawPath(p, color, style = Stroke(1.dp.toPx()))
}

// Horizontally scrolling row of chips, always laid out left to right.
@Composable
private fun Strip(content: @Composable () -> Unit) = CompositionLocalProvider(
    LocalLayoutDirection provides LayoutDirection.Ltr
) {
    Surface(tonalElevation = 3.dp) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = { content() }
        )
    }
}

// Clickable chip; highlighted chips use the secondary container color.
@Composable
private fun StripChip(label: String, detail: String?, highlighted: Boolean, retracted: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    val color = if (highlighted) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surfaceContainerHighest
    Surface(Modifier.clickable(onClick = onClick), shape = shape, color = color) {
        StripChipContent(detail, label, retracted)
    }
}

// Content of a strip chip: the label in monospace, a retracted marker when needed,
// and the optional detail line below it.
@Composable
private fun StripChipContent(
    detail: String?,
    label: String,
    retracted: Boolean,
) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            if (retracted) {
                Spacer(Modifier.width(6.dp))
                RetractedChip(LocalTexts.current)
            }
        }
        if (detail != null) {
            // Direction follows the detail text's own content, so right-to-left text lays out
            // correctly.
            Text(
                detail,
                modifier = Modifier.widthIn(max = 260.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(textDirection = TextDirection.Content),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The completion suggestion chips. The chip at [highlighted] is marked, and picking a
 * chip passes its suggestion to [onPick].
 */
@Composable
private fun SuggestionStrip(
    list: List<Completion.Suggestion>,
    highlighted: Int,
    onPick: (Completion.Suggestion) -> Unit,
) {
    Strip {
        // Detail and note are joined with " · "; with neither present the chip gets no detail
        // line.
        list.forEachIndexed { index, suggestion ->
            val detail = listOfNotNull(suggestion.detail, suggestion.note)
                .joinToString(" · ")
                .takeUnless(String::isEmpty)
            // Keeps one lambda per suggestion across recompositions while onPick and suggestion
            // are unchanged.
            val onClick = remember(onPick, suggestion) { { onPick(suggestion) } }
            // A highlighted index outside the list marks no chip.
            StripChip(
                label = suggestion.label,
                detail = detail,
                highlighted = index == highlighted,
                retracted = suggestion.citation?.retracted == true,
                onClick = onClick,
            )
        }
    }
}

/**
 * The spelling fixes offered for [word].
 *
 * They are looked up again whenever the word changes; nothing is shown until the
 * lookup has returned.
 */
@Composable
private fun SpellingStrip(
    model: SpellModel,
    word: String,
    onFix: (String) -> Unit,
) {
    // Keyed on word so the fixes for a previous word are dropped at once and never shown while the
    // new lookup runs.
    val fixes = remember(word) { mutableStateOf<List<String>?>(null) }
    // A change of word cancels the running lookup and starts a new one.
    LaunchedEffect(word) { fixes.value = model.suggestions(word) }
    // Nothing is drawn until the lookup returns; an empty result draws the note that nothing is offered.
    val list = fixes.value ?: return

    Strip { SpellingStripContent(list, onFix) }
}

private fun readNullableInt(state: MutableState<Int?>): Int? = state.value

private fun readInt(state: MutableIntState): Int = state.intValue

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun acceptSuggestion(value: TextFieldValue, session: ProjectSession, suggestion: Completion.Suggestion) {
    val (text, cursor) = suggestion.apply(value.text)
    session.edit(TextFieldValue(text, TextRange(cursor)))
    // Only runs when both a citation and its source are present, and only after the edit is
    // applied.
    suggestion.citation?.let { suggestion.citationSource?.picked(it) }
}

private fun readDialog(state: MutableState<EditorDialog>): EditorDialog = state.value

// Key handling for the completion popup; returns true when the key is consumed.
private fun handleKey(
    popupOpen: Boolean,
    suggestions: List<Completion.Suggestion>,
    context: Completion.Context?,
    dismissedAt: MutableState<Int?>,
    active: MutableState<Boolean>,
    index: MutableIntState,
    value: TextFieldValue,
    session: ProjectSession,
    key: Key?,
    ctrl: Boolean,
): Boolean {
    // Checked before popupOpen so Ctrl+Space can clear the dismissal even while the popup is
    // closed.
    if (ctrl && key == Key.Spacebar) {
        dismissedAt.value = null
        return true
    }
    if (!popupOpen) return false
    when (key) {
        Key.DirectionDown -> { index.intValue = (index.intValue + 1) % suggestions.size; active.value = true; return true }
        // Adding size before the modulo keeps the index non-negative, e.g. index 0 with 5
        // suggestions gives (0 - 1 + 5) % 5 = 4.
        Key.DirectionUp -> { index.intValue = (index.intValue - 1 + suggestions.size) % suggestions.size; active.value = true; return true }
        Key.Tab -> { acceptSuggestion(value, session, suggestions[index.intValue]); return true }
        // Enter accepts only after the arrow keys have set active. Otherwise it falls through to
        // return false, so the key still reaches the text field.
        Key.Enter, Key.NumPadEnter -> if (active.value) { acceptSuggestion(value, session, suggestions[index.intValue]); return true }
        // Stores the completion start as the dismissed position.
        Key.Escape -> { dismissedAt.value = context?.start; return true }
    }
    return false
}

private fun applySpellFix(session: ProjectSession, word: SpellCheck.Word, fix: String) {
    session.replace(word.start, word.end, fix)
}

/** Scrollable row of dialog buttons, the optional preview chip and the compiler engine menu. */
@Composable
private fun EditorToolbar(
    tableAtCursor: Boolean,
    canPreview: Boolean,
    preview: Boolean,
    onPreview: (Boolean) -> Unit,
    engine: TeXEngine?,
    onEngine: (TeXEngine?) -> Unit,
    onOpen: (EditorDialog) -> Unit,
    readMath: @Composable () -> Unit,
) {
    val texts = LocalTexts.current
    // The background is applied before the horizontal scroll, so it stays fixed while the padded
    // buttons scroll over it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 写作工具：结构化向导
        TextButton(onClick = { onOpen(EditorDialog.FIGURE) }) { Text(texts.insertFigure) }
        TextButton(onClick = { onOpen(EditorDialog.TABLE) }) {
            // The same TABLE dialog opens either way; only the label changes when the cursor is
            // inside a table.
            Text(if (tableAtCursor) texts.editTable else texts.insertTable)
        }
        TextButton(onClick = { onOpen(EditorDialog.WORDS) }) { Text(texts.wordCount) }
        readMath()
        // 数学预览开关
        if (canPreview) {
            FilterChip(
                selected = preview,
                onClick = { onPreview(!preview) },
                label = { Text(texts.mathPreview) },
            )
        }
        // 编译引擎：null 表示自动。
        val options = listOf<TeXEngine?>(null) + TeXEngine.entries
        // Null is listed first so automatic selection is the first menu entry, and the label maps
        // it to the auto text, since null has no display name.
        ChoiceMenu(
            options = options,
            selected = engine,
            onSelect = onEngine,
            name = { it?.displayName ?: texts.compilerAuto },
        ) { open ->
            TextButton(onClick = open) {
                Text(texts.compiler)
                // In automatic mode the button shows only the compiler label; an explicit engine
                // also appears by name.
                if (engine != null) {
                    Text(" ${engine.displayName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Syntax-highlighted source editor. The session's `TextFieldValue` is coloured as the user
 * types; spell-check word ranges from the [SpellModel] are drawn as squiggles behind the text,
 * and an optional line-number gutter is drawn at the start of each visible line.
 */
@Composable
private fun codeAreaContent(
    modifier: Modifier,
    paper: PageColor,
    dark: Boolean,
    scroll: ScrollState,
    viewport: MutableState<Int>,
    session: ProjectSession,
    gutter: LineNumbers?,
    onKey: (Key, Boolean) -> Boolean,
    model: SpellModel?,
    squiggleColor: Color,
    textSizeSp: Int,
    colouring: LaTeXColouring,
    layout: MutableState<TextLayoutResult?>,
) {
    // The page colour skin paints the full height of the code area; without a page colour
    // the theme surface is used.
    val background = editorBackground(paper, dark) ?: MaterialTheme.colorScheme.surface
    // testTag on the background so tests can find the page-colour fill.
    // The viewport (the full code-area height) is written on resize and read by the gutter drawing.
    val sized =
        modifier
            .fillMaxSize()
            .background(background)
            .testTag("editor.background")
    // Remembered once so the modifier chain is not rebuilt on every recomposition; it only writes
    // the new height into the shared state.
    val onResize = remember { { size: IntSize -> viewport.value = size.height } }
    // onSizeChanged must come before verticalScroll, so it measures the visible viewport rather
    // than the full scrolled content height.
    val viewed = sized.onSizeChanged(onResize).verticalScroll(scroll)
    Box(modifier = viewed, contentAlignment = Alignment.TopStart) {
        val editor = session.editor
        // Scroll offset and viewport height are read only in the gutter drawing, so the
        // squiggles and the text field below don't depend on them.
        val numberDrawer =
            if (gutter == null) {
                Modifier
            } else {
                val drawNumbers: DrawScope.() -> Unit =
                    remember(gutter, scroll) {
                        {
                            // Null before the first layout pass, so nothing is drawn until the
                            // text field has been laid out.
                            val res = layout.value
                            if (res != null) {
                                // Only lines between the scroll offset and offset plus viewport
                                // are drawn; with scroll 300 px and viewport 800 px that is the
                                // 300 to 1100 px band.
                                drawLineNumbers(
                                    gutter,
                                    res,
                                    12.dp.toPx(),
                                    scroll.value.toFloat(),
                                    (scroll.value + viewport.value).toFloat(),
                                )
                            }
                        }
                    }
                Modifier.drawBehind(drawNumbers)
            }
        // The start padding shifts the text right of the gutter.
        val withGutter = Modifier.fillMaxWidth().then(numberDrawer)
        // The text starts after the gutter; with a 30 dp gutter the start padding is 44 dp, and 14
        // dp without a gutter.
        val padded = withGutter.padding(start = 14.dp + (gutter?.width ?: 0.dp), top = 12.dp, end = 14.dp, bottom = 12.dp)
        // Editor shortcuts are handled before the text field sees the key event.
        val keyed = padded.onPreviewKeyEvent(remember(onKey) { SourceEditorKeyHandler(onKey) })
        val squiggles: DrawScope.() -> Unit =
            remember(session, model, squiggleColor) {
                {
                    val res = layout.value
                    if (res != null) {
                        val ed = session.editor
                        val src = ed.text
                        // Without a spell model the list is empty and no squiggles are drawn.
                        val words = model?.misspelled ?: emptyList()
                        for ((range, word) in words) {
                            // Only draw when the word still matches the current text and lies
                            // within the laid-out text; skip a word that spans a line break.
                            if (range.end <= src.length && src.regionMatches(range.start, word, 0, word.length)) {
                                if (range.end <= res.layoutInput.text.length) {
                                    val line = res.getLineForOffset(range.start)
                                    if (res.getLineForOffset(range.end) == line) {
                                        val a = res.getHorizontalPosition(range.start, true)
                                        val b = res.getHorizontalPosition(range.end, true)
                                        // Drawn 1.5 dp above the line bottom so the wave stays
                                        // inside its own line box.
                                        val y = res.getLineBottom(line) - 1.5.dp.toPx()
                                        // min and max order the two edges, since the start
                                        // offset's position can lie right of the end offset's.
                                        drawSquiggle(minOf(a, b), maxOf(a, b), y, squiggleColor)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        // Squiggles are drawn behind the text so they never change the layout.
        val drawn = keyed.drawBehind(squiggles)
        val style =
            TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = textSizeSp.sp,
                fontFamily = FontFamily.Monospace,
                // The line height follows the font size so the gutter numbers line up with the text.
                lineHeight = (textSizeSp * 1.5).sp,
                // Always lay out left to right, also for Arabic or Hebrew source.
                textDirection = TextDirection.Ltr,
            )
        BasicTextField(
            value = editor,
            onValueChange = remember(session) { SourceEditorEdit(session) },
            modifier = drawn,
            textStyle = style,
            visualTransformation = colouring,
            onTextLayout = remember { { result: TextLayoutResult -> layout.value = result } },
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
    }
}

/**
 * Pre-measured resources for the line-number gutter of [source]: the line index, the number
 * style, and a gutter [LineNumbers.width] that fits the widest number (at least two digits)
 * plus 12 dp, so each visible number is a single `drawText`.
 */
@Composable
private fun rememberLineNumbers(
    source: String,
    textSizeSp: Int,
): LineNumbers {
    val measurer = rememberTextMeasurer()
    val colour = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    val textStyle =
        remember(textSizeSp, colour) {
            // Numbers are 80% of the text size; 15 sp text gives 12 sp numbers.
            TextStyle(color = colour, fontSize = (textSizeSp * 0.8).sp, fontFamily = FontFamily.Monospace)
        }
    val index = remember(source) { LineIndex(source) }
    val digits = maxOf(2, index.count.toString().length)
    val density = LocalDensity.current
    val width = remember(textStyle, digits, density) {
        // A run of zeros stands for any number of that length because the font is monospace; 3
        // digits are measured as "000".
        with(density) { measurer.measure(text = "0".repeat(digits), style = textStyle).size.width.toDp() + 12.dp }
    }
    return LineNumbers(index, measurer, textStyle, width)
}

/** Reads the spelling strip's list of replacement suggestions. */
private fun suggestionsOf(state: MutableState<List<String>>) = state.value

/**
 * The spelling strip's content: one chip per replacement for the flagged
 * word (tapping one hands it to [onPick]), or a muted note that nothing
 * is offered.
 */
@Composable
internal fun SpellingStripContent(
    suggestions: List<String>,
    onPick: (String) -> Unit,
) {
    // An empty list shows the note instead of leaving an empty strip.
    if (suggestions.isEmpty()) {
        Text(
            text = LocalTexts.current.spellNoSuggestions,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        for (option in suggestions) {
            // Each chip's lambda captures its own option, so a tap passes the word on that chip.
            StripChip(label = option, detail = null, highlighted = false, onClick = { onPick(option) })
        }
    }
}

// ---- Rendered math preview ------------------------------------------------

/**
 * A rendered view of the math expression the caret is currently inside.
 * Shows nothing when the extracted formula is blank.
 */
@Composable
private fun MathPreview(
    region: MathRegions.Region,
    text: String,
    session: ProjectSession,
    renderer: MathRenderer,
) {
    // Keyed on the index as well as the region and text, so a changed index reruns the formula
    // extraction with its new math definitions even when the text is untouched.
    val formula = remember(session.index, region, text) {
        MathRegions.formula(text, region, session.index.mathDefinitions)
    }
    // A blank formula draws no surface at all, so no empty band appears.
    if (formula.isBlank()) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 1.dp,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp, max = 140.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            renderer.Formula(
                latex = formula,
                display = region.display,
                modifier = Modifier.fillMaxWidth(),
                fallback = { CircularProgressIndicator() },
            )
        }
    }
}

private fun setIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setMutableInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDialog(state: MutableState<EditorDialog>, dialog: EditorDialog) {
    state.value = dialog
}

private fun setLayoutResult(state: MutableState<TextLayoutResult?>, result: TextLayoutResult?) {
    state.value = result
}

private fun setSuggestions(state: MutableState<List<String>>, suggestions: List<String>) {
    state.value = suggestions
}

/**
 * Groups the line index with the measurer, text style and width for line numbers.
 */
internal class LineNumbers(val lines: LineIndex, val measurer: TextMeasurer, val style: TextStyle, val width: Dp)

/**
 * Colours the buffer live by painting the scanner's spans onto its rendered form — without
 * touching the text it renders, and therefore without moving any offset.
 */
internal class LaTeXColouring(private val dark: Boolean) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Built from the plain string, so any styles already on the incoming text are dropped.
        val painted = AnnotatedString.Builder(text.text).apply {
            LaTeXHighlighter.spans(text.text).forEach { span ->
                addStyle(SpanStyle(color = span.kind.color(dark)), span.start, span.end)
            }
        }.toAnnotatedString()
        // Identity holds only because painted keeps exactly the same characters; adding or
        // removing any would misplace the cursor and selection.
        return TransformedText(painted, OffsetMapping.Identity)
    }
}

/** A small error-coloured mark for a citation of a retracted paper. */
@Composable
private fun RetractedChip(texts: Texts) {
    Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.errorContainer) {
        Text(
            texts.refsRetracted,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
