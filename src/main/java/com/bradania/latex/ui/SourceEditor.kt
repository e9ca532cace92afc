package com.bradania.latex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextRange
import com.bradania.latex.core.Completion
import com.bradania.latex.core.LaTeXHighlighter
import com.bradania.latex.core.MathRegions
import com.bradania.latex.core.PageColor
import com.bradania.latex.core.Preamble
import com.bradania.latex.core.ProjectBibliography
import com.bradania.latex.core.SpellCheck
import com.bradania.latex.core.Tabular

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
    DisposableEffect(spell) { onDispose { spell?.close() } }
    val index = session.index
    val mainText = remember(index, session.main) { session.main?.let { session.text(it)?.let(Preamble::language) } }
    // Falls back to the interface language when the main file declares none.
    val documentLanguage = LocalTexts.current.language.id.let { fallback -> SpellCheck.language(mainText, fallback) }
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
        Completion.accept(value, session.selected, suggestion)?.let { session.update(it, remember = false) }
    }

    Column(modifier.fillMaxSize()) {
        EditorToolbar(
            hasTable = tabular != null,
            hasMathPreview = platform.mathRenderer != null,
            mathPreview = model.settings.mathPreview,
            onMathPreview = model.settings::changeMathPreview,
            engine = session.engine,
            onEngine = session::setEngine,
            onDialog = { openDialog = it },
            typesetMenu = { MathReadMenu(model, session) },
        )
        HorizontalDivider()
        CodeArea(
            session = session,
            spell = spell,
            fontSize = model.settings.editorFontSize,
            lineNumbers = model.settings.lineNumbers,
            color = model.settings.pageColor,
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
                suggestions = suggestions,
                highlighted = highlighted,
                onAccept = ::accept,
            )
        } else if (spell != null) {
            // The misspelled word the caret is on, offered for one-click correction.
            val misspelled = spell.wordAt(value.text, caret)
            if (misspelled != null) {
                // The replacement covers first through last inclusive, and the caret lands after
                // it: replacing 10..14 with a 5-letter word puts the caret at 15.
                SpellingStrip(
                    spell = spell,
                    word = misspelled.of(value.text),
                    onReplace = { replacement ->
                        // A correction is a discrete edit: it also becomes one undo step.
                        session.update(
                            Tabular.Edit(
                                text = session.editor.text.replaceRange(misspelled.first, misspelled.last + 1, replacement),
                                selection = TextRange(misspelled.first + replacement.length),
                            ),
                            remember = true,
                        )
                    },
                )
            }
        }
    }
    when (openDialog) {
        null -> Unit
        EditorDialog.FIGURE -> FigureDialog(session, model) { openDialog = null }
        EditorDialog.TABLE -> TableDialog(session, tabular) { openDialog = null }
        EditorDialog.WORD_COUNT -> WordCountDialog(session) { openDialog = null }
    }
}
