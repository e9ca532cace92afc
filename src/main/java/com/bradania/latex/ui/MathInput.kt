/*
 * Turns a picture or a handwritten sketch into LaTeX and inserts it into the editor. MathReadMenu
 * asks the math reader for a route for the chosen kind of source, then opens the input dialog, the
 * plans dialog or a notice. The input dialog keeps all its state in remembered holders and passes
 * them to its body, result and confirm parts, which write into them. readMath runs a recogniser
 * and writes the busy flag, error, tried engines, candidates and formula. The pad records strokes
 * that drawingInput rasterises, the crop frame edits a pixel rectangle of the picture, and gray
 * turns either one into a grayscale image for MathInput.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.MathPoint
import com.bradania.latex.core.MathRoute
import com.bradania.latex.core.PixelRect
import com.bradania.latex.core.Texts
import java.text.NumberFormat
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Where the maths to read comes from: a picture, or the handwriting pad. */
sealed interface MathSource {
    /**
     * Carries the loaded bitmap; the dialog starts its selection at the bitmap's full bounds.
     */
    class Picture(val bitmap: ImageBitmap) : MathSource
    /**
     * Carries no data: the strokes live in the dialog's own state and are rasterised only when a
     * read starts.
     */
    data object Drawing : MathSource
}

/** Licence line for the model that reads maths, named so the user sees what runs on their machine. */
const val MATH_MODEL_LICENCE = "TexTeller 2.x model (MIT)"

/** Licence line for the runtime the maths model runs on. */
const val ONNX_RUNTIME_LICENCE = "ONNX Runtime 1.32.0 (MIT)"

/**
 * The "maths in" button plus the route check and the dialog stack.
 */
@Composable
fun MathReadMenu(model: AppModel, session: ProjectSession) {
    val t = LocalTexts.current
    // Whether the source dropdown is expanded; start() closes it before any route decision.
    var open by remember { mutableStateOf(false) }
    // Non-null while the input dialog is shown; the dialog's dismiss sets it back to null, so it
    // also serves as the dialog's open flag.
    var picture by remember { mutableStateOf<MathSource?>(null) }
    // While true, the plans dialog is shown on its "pro" page.
    var pro by remember { mutableStateOf(false) }
    // Text of a pending notice dialog; null means no notice is shown.
    var notice by remember { mutableStateOf<String?>(null) }

    // An image that could not be loaded is named instead of opening the dialog on nothing.
    val pictures = model.platform.rememberMathPictures { p ->
        if (p == null) notice = t.figureFailed else picture = MathSource.Picture(p)
    }

    // One route check shared by every menu row: closes the menu, then either
    // asks for Pro, names the missing engine, or runs [go].
    fun start(drawing: Boolean, go: () -> Unit) {
        // Closing first means the menu is gone whichever branch follows, including the early
        // returns.
        open = false
        // Handwriting and pictures are routed separately, which is why NoEngine gets a different
        // notice for each kind below.
        val route = model.math.route(if (drawing) MathInput.Kind.DRAWING else MathInput.Kind.IMAGE)
        // NeedsPro is tested first, so a route that needs Pro never reaches the engine notices.
        if (route == MathRoute.NeedsPro) {
            pro = true
            return
        }
        if (drawing && route == MathRoute.NoEngine) {
            notice = t.mathHandwritingWhere
            return
        }
        // Reaching this with NoEngine means a picture source; its notice adds the own-key sentence
        // when that option is offered.
        if (route == MathRoute.NoEngine) {
            notice = intelMacNotice(t, model.ai.mathElsewhereOffered)
            return
        }
        // Any other route, such as one that lists engines, runs the row's action.
        go()
    }

    Box {
        TextButton(onClick = { open = true }) { Text(t.mathRead) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // One row per picture source the platform offers; picking one calls its pick(), and
            // the loaded image arrives through the callback above.
            pictures.forEach { option ->
                DropdownMenuItem(text = { Text(option.kind.label(t)) },
                    onClick = { start(false) { option.pick() } })
            }
            // The handwriting row opens the dialog directly on the pad, since there is nothing to
            // load.
            DropdownMenuItem(text = { Text(t.mathHandwriting) },
                onClick = { start(true) { picture = MathSource.Drawing } })
        }
    }

    // When picture goes back to null the dialog leaves composition and its remembered state is
    // dropped, so the next opening starts with no strokes, result or tried engines.
    picture?.let { source ->
        MathInputDialog(model, session, source) { picture = null }
    }
    // Closing the plans dialog only clears the flag; the menu stays closed.
    if (pro) PlansDialog(model, "pro") { pro = false }

    notice?.let { text ->
        NoticeDialog(t.notice, text, t.gotIt) { notice = null }
    }
}

/**
 * Owns every piece of the dialog's state and hands the holders down to the body, confirm and
 * result composables, which write into them. Nothing is lifted above this function, so dismissing
 * discards the strokes, the crop and any read.
 */
@Composable
private fun MathInputDialog(model: AppModel, session: ProjectSession, source: MathSource, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    val math = model.math
    val scope = rememberCoroutineScope()
    // Pen width in pixels, used both on the pad and when rasterising, so the image sent to the
    // recogniser has the same stroke weight the user saw.
    val ink = with(LocalDensity.current) { 3.dp.toPx() }
    // Computed once from the text and cursor at opening. A null mode hides the inline/display
    // chips and makes the confirm button pass no mode to the snippet.
    val mode = remember { FormulaInsertion.mode(session.editor.text, session.editor.selection.start) }
    // The user's choice, starting at the detected mode or INLINE when none was detected.
    val insertionMode = remember { mutableStateOf(mode ?: FormulaInsertion.Mode.INLINE) }
    // Each inner list is one finished stroke in pad pixels; being a snapshot list, adding or
    // erasing a stroke recomposes the pad and the Read button.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    val erasing = remember { mutableStateOf(false) }
    // Pictures start with a selection covering the whole bitmap; drawings get null, which
    // dialogInput never reads for them.
    val crop = remember { mutableStateOf((source as? MathSource.Picture)?.let { PixelRect(0, 0, it.bitmap.width, it.bitmap.height) }) }
    // True from the start of a read until its coroutine ends; both read buttons are disabled
    // meanwhile.
    val reading = remember { mutableStateOf(false) }
    val latex = remember { mutableStateOf("") }
    // The recogniser's full list of results; its first entry also becomes latex.
    val candidates = remember { mutableStateOf<List<String>>(emptyList()) }
    // Engines already run on this input, so the "another engine" menu offers only the rest;
    // nothing here clears it while the dialog is open.
    val tried = remember { mutableStateOf<List<MathEngine>>(emptyList()) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Set when the device engine has no recogniser; it shows the model card and lets the effect
    // below retry once the model is installed.
    val needsModel = remember { mutableStateOf(false) }
    val kind = if (source is MathSource.Drawing) MathInput.Kind.DRAWING else MathInput.Kind.IMAGE
    val route = math.route(kind)
    // Any route other than one listing engines leaves this empty, which disables the Read button.
    val engines = (route as? MathRoute.Engines)?.engines ?: emptyList()
    // Used as the effect key, so the effect reruns each time a recomposition sees a different
    // model state.
    val modelState = math.model
    // Once a pending on-device model has been installed, read again with the device engine.
    LaunchedEffect(modelState) {
        // The key also changes to states other than Installed, and a retry is wanted only when a
        // device read asked for the model.
        if (!needsModel.value || math.model != MathReader.ModelState.Installed) return@LaunchedEffect
        // Cleared before the read so the card hides; readMath sets it again if the device
        // recogniser is still missing.
        needsModel.value = false
        scope.readMath(math, source, strokes, ink, crop, needsModel, reading, problem, tried, texts, candidates, latex, model, MathEngine.DEVICE)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            MathInputDialogConfirm(session, onDismiss, latex, mode, insertionMode, texts)
        },
        dismissButton = { MathInputDialogDismiss(onDismiss, texts) },
        title = {
            Text(if (source is MathSource.Drawing) texts.mathDraw else texts.mathRead)
        },
        text = {
            MathInputDialogBody(engines, kind, strokes, source, ink, texts, erasing, crop, reading, math, scope, needsModel, problem, tried, candidates, latex, model, mode, insertionMode)
        },
    )
}

/** The readable text for a picture source. */
private fun MathPictureSource.Kind.label(t: Texts): String =
    when (this) {
        MathPictureSource.Kind.CAMERA -> t.mathCamera
        MathPictureSource.Kind.PHOTOS -> t.fromPhotos
        MathPictureSource.Kind.FILES -> t.fromFiles
        MathPictureSource.Kind.CLIPBOARD -> t.mathClipboard
    }

/** The readable text for an engine. */
private fun MathEngine.label(t: Texts): String =
    when (this) {
        MathEngine.DEVICE -> t.aiThisDevice
        MathEngine.COMPUTER -> t.mathEngineComputer
        MathEngine.OWN_KEY -> t.aiOwnKey
        MathEngine.MATHPIX -> "Mathpix"
    }

// Builds the recognition input from the drawing or the selected part of the picture;
// a picture without a selection gives no input.
private fun dialogInput(
    source: MathSource,
    strokes: SnapshotStateList<List<Offset>>,
    ink: Float,
    selection: MutableState<PixelRect?>,
): MathInput? = when (source) {
    is MathSource.Picture -> {
        // A picture whose selection is null yields no input, so readMath returns without touching
        // any state.
        val pixelRect = selection.value ?: return null
        // Only the selected pixels are converted, so the recogniser sees the crop and not the
        // whole picture.
        MathInput(MathInput.Kind.IMAGE, gray(source.bitmap, pixelRect))
    }
    // A drawing returns null when it has no points at all.
    MathSource.Drawing -> drawingInput(strokes, ink)
}

// Starts recognition with the chosen engine and writes the result into the dialog state.
private fun CoroutineScope.readMath(
    math: MathReader,
    source: MathSource,
    strokes: SnapshotStateList<List<Offset>>,
    ink: Float,
    selection: MutableState<PixelRect?>,
    needsModel: MutableState<Boolean>,
    reading: MutableState<Boolean>,
    failed: MutableState<String?>,
    tried: MutableState<List<MathEngine>>,
    t: Texts,
    candidates: MutableState<List<String>>,
    latex: MutableState<String>,
    model: AppModel,
    engine: MathEngine,
): Job? {
    // A null input leaves reading, error and tried as they were, and the caller gets a null job.
    val input = dialogInput(source, strokes, ink, selection) ?: return null
    // A missing recogniser also returns before any state changes, so that engine is not marked as
    // tried and stays on offer.
    val recognizer = math.recognizer(engine) ?: run {
        // Only the device engine raises the model card; another engine without a recogniser simply
        // does nothing.
        if (engine == MathEngine.DEVICE) needsModel.value = true
        return null
    }
    // These writes happen before launch returns, so a caller reading the state right after the
    // call already sees busy set, the old error cleared and the engine in tried.
    reading.value = true
    failed.value = null
    // Appends even when the engine is already listed; a repeat does not change the filter that
    // uses this list.
    tried.value = tried.value + engine
    return launch {
        // runCatching turns a thrown error into the failure branch, so reading is reset below
        // whether the recogniser returns or throws. An empty result is treated as a failure and
        // keeps the previous latex and candidates.
        runCatching { recognizer.recognize(input) }
            .onSuccess { found ->
                if (found.isEmpty()) failed.value = t.mathFailed
                else {
                    // A non-empty result replaces the candidates, and its first entry replaces
                    // latex, overwriting any hand edits.
                    candidates.value = found
                    latex.value = found.first()
                }
            }
            .onFailure { error ->
                failed.value = when (engine) {
                    // Only the user's own key and computer get a detailed error message.
                    MathEngine.OWN_KEY, MathEngine.COMPUTER -> model.ai.message(t, error)
                    else -> t.mathFailed
                }
            }
        // Runs after either branch and ends the busy state.
        reading.value = false
    }
}

/**
 * The input area of the math input dialog: the handwriting pad with its pen / eraser / clear row,
 * or the crop frame over the chosen picture followed by the crop hint.
 */
@Composable
private fun inputArea(
    source: MathSource,
    strokes: SnapshotStateList<List<Offset>>,
    strokeWidth: Float,
    texts: Texts,
    erasingState: MutableState<Boolean>,
    cropState: MutableState<PixelRect?>,
) {
    // The delegates let the chips and the crop callback write straight into the dialog's holders.
    var erasing by erasingState
    var crop by cropState
    when (source) {
        MathSource.Drawing -> {
            // The pad's pointer coordinates are pixels of this 220dp box, and drawingInput later
            // crops to their bounds.
            HandwritingPad(strokes, erasing, strokeWidth, Modifier.fillMaxWidth().height(220.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The two chips read the same flag, so exactly one is selected at a time.
                FilterChip(selected = !erasing, onClick = { erasing = false }, label = { Text(texts.mathPen) })
                FilterChip(selected = erasing, onClick = { erasing = true }, label = { Text(texts.mathEraser) })
                Spacer(Modifier.weight(1f))
                // Clearing empties the shared list in place, which also disables the Read button
                // for drawings.
                TextButton(onClick = { strokes.clear() }, enabled = strokes.isNotEmpty()) {
                    Text(texts.mathClear)
                }
            }
        }
        is MathSource.Picture -> {
            // The crop frame only appears once a rectangle is known.
            crop?.let { rect ->
                FormulaCrop(source.bitmap, rect, { crop = it }, Modifier.fillMaxWidth().height(280.dp))
            }
            // The hint shows under the picture whether or not the frame is present.
            Footer(texts.mathCropHint)
        }
    }
}

/** Card telling how large the model download is, together with its download controls. */
@Composable
private fun modelCard(
    texts: Texts,
    reader: MathReader,
) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        tonalElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The size comes from reader.pin.bytes, formatted by megabytes in the texts' locale.
            Text(texts.mathModelNeeded(megabytes(reader.pin.bytes, texts)))
            // The same controls as on the settings page, so download, cancel and retry behave the
            // same in both places.
            MathModelControls(reader)
        }
    }
}

// Result section of the math input dialog: the rendered preview, the editable
// LaTeX source, the inline/display chips and the menu of engines still to try.
@Composable
private fun mathInputDialogResult(
    model: AppModel,
    insertionMode: FormulaInsertion.Mode?,
    engines: List<MathEngine>,
    latex: MutableState<String>,
    texts: Texts,
    candidates: MutableState<List<String>>,
    activeMode: MutableState<FormulaInsertion.Mode>,
    tried: MutableState<List<MathEngine>>,
    busy: MutableState<Boolean>,
    source: MathSource,
    ink: Float,
    reader: MathReader,
    scope: CoroutineScope,
    strokes: SnapshotStateList<List<Offset>>,
    pixelRect: MutableState<PixelRect?>,
    needsModel: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // With no renderer on a platform, only the editable text field is shown.
    val renderer = model.platform.mathRenderer
    if (renderer != null) {
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(48.dp, 160.dp),
            contentAlignment = Alignment.Center
        ) {
            // Re-renders the current latex on each edit; the trailing block supplies the
            // preview-failed footer.
            renderer.Formula(latex.value, true, Modifier.fillMaxWidth()) {
                Footer(texts.mathPreviewFailed)
            }
        }
    }
    // LaTeX source reads left to right whatever the UI language.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Edits write straight into latex, which the Insert button trims and inserts.
        OutlinedTextField(
            value = latex.value,
            onValueChange = { latex.value = it },
            modifier = Modifier.fillMaxWidth(),
        )
        // Each candidate string, and any discrepancy note appended later, is shown as its own
        // footer line.
        for (warning in candidates.value) {
            Footer(warning)
        }
    }
    // Here insertionMode is the detected mode; the chips appear only when it is non-null, and they
    // change activeMode.
    if (insertionMode != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(
                selected = activeMode.value == FormulaInsertion.Mode.INLINE,
                onClick = { activeMode.value = FormulaInsertion.Mode.INLINE },
                label = { Text(texts.mathInline) }
            )
            FilterChip(
                selected = activeMode.value == FormulaInsertion.Mode.DISPLAY,
                onClick = { activeMode.value = FormulaInsertion.Mode.DISPLAY },
                label = { Text(texts.mathDisplay) }
            )
        }
    }
    // Engines not yet tried on this input.
    val available = engines.filter { it !in tried.value }
    // The menu disappears once every engine in the route has been tried on this input.
    if (available.isNotEmpty()) {
        var menuOpen by remember { mutableStateOf(false) }
        Box {
            // Disabled while a read runs, so a second read can't be started from here until the
            // first ends.
            OutlinedButton(onClick = { menuOpen = true }, enabled = !busy.value) {
                Text(texts.mathAnother)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                for (engine in available) {
                    DropdownMenuItem(
                        text = { Text(engine.label(texts)) },
                        onClick = {
                            menuOpen = false
                            needsModel.value = false
                            // readMath marks the engine as tried, sets busy while it reads, and
                            // writes the result, the candidates or the failure message.
                            val before = latex.value
                            val read = scope.readMath(reader, source, strokes, ink, pixelRect, needsModel, busy, message, tried, texts, candidates, latex, model, engine)
                            scope.launch {
                                // When readMath returned null, there is no job to wait for, and
                                // latex still equals before, so no note is added.
                                read?.join()
                                // The result is compared with the source as it was, including
                                // any hand edits. Each differing read appends the discrepancy
                                // text again, so repeated mismatches stack duplicate warnings.
                                if (message.value == null && latex.value != before) {
                                    // message is null at this point only after a non-empty result,
                                    // because readMath cleared it at the start and sets it on an
                                    // empty or failed read. Example: before "x^2", new read
                                    // "x^{2}" appends the note.
                                    candidates.value = candidates.value + texts.dualEngineDiscrepancy
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/** The math input dialog's scrollable body: the input area, the read button, the model card, errors and the result. */
@Composable
internal fun MathInputDialogBody(
    engines: List<MathEngine>,
    kind: MathInput.Kind,
    strokes: SnapshotStateList<List<Offset>>,
    source: MathSource,
    ink: Float,
    texts: Texts,
    erasing: MutableState<Boolean>,
    selection: MutableState<PixelRect?>,
    busy: MutableState<Boolean>,
    reader: MathReader,
    scope: CoroutineScope,
    showModel: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    tried: MutableState<List<MathEngine>>,
    candidates: MutableState<List<String>>,
    latex: MutableState<String>,
    model: AppModel,
    mode: FormulaInsertion.Mode?,
    insertionMode: MutableState<FormulaInsertion.Mode>,
) {
    // Width is capped at 640dp and the column scrolls, so the pad, the model card and the result
    // stay reachable on small windows.
    Column(
        modifier = Modifier.widthIn(max = 640.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        inputArea(source, strokes, ink, texts, erasing, selection)
        // remember(engines) keeps one click lambda until the engine list changes; it reads the
        // holders' values at click time. The button is enabled only when idle, with at least one
        // engine, and for drawings with at least one stroke; pictures always have a selection to
        // read.
        Button(
            onClick = remember(engines) {
                {
                    // Reading uses the first available engine.
                    val engine = engines.firstOrNull()
                    // With no engines the button is already disabled; the null check keeps the
                    // lambda from failing.
                    if (engine != null) {
                        scope.readMath(
                            reader, source, strokes, ink, selection, showModel, busy, errorMessage,
                            tried, texts, candidates, latex, model, engine,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && engines.isNotEmpty() &&
                (kind == MathInput.Kind.IMAGE || strokes.isNotEmpty()),
        ) {
            BusyLabel(busy.value, texts.mathReadButton)
        }
        // Appears after a device read found no model and stays through the download until the
        // effect above clears the flag.
        if (showModel.value) {
            modelCard(texts, reader)
        }
        // The last read's error; readMath clears it when the next read starts.
        errorMessage.value?.let { message ->
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The result section shows if either the formula or the candidate list is non-empty, so
        // candidates still appear when the LaTeX is empty.
        if (latex.value.isNotEmpty() || candidates.value.isNotEmpty()) {
            // The same holders are passed on, so a read started from the other-engine menu writes
            // into this very state.
            mathInputDialogResult(
                model, mode, engines, latex, texts, candidates, insertionMode, tried, busy, source, ink,
                reader, scope, strokes, selection, showModel, errorMessage,
            )
        }
    }
}

/** Inserts the trimmed formula into the session and closes the dialog. */
@Composable
internal fun MathInputDialogConfirm(
    session: ProjectSession,
    onDismiss: () -> Unit,
    latex: MutableState<String>,
    mode: FormulaInsertion.Mode?,
    selectedMode: MutableState<FormulaInsertion.Mode>,
    texts: Texts,
) {
    // latex and selectedMode are read when clicked, so the remembered lambda uses the latest text
    // and chip.
    TextButton(
        onClick = remember(session, onDismiss) {
            {
                // When no mode was detected, no mode is passed, whatever the holder holds.
                val insertMode = if (mode == null) null else selectedMode.value
                // Trimming drops surrounding whitespace from the recogniser or from edits; blank
                // text never gets here because the button is disabled.
                val snippet = FormulaInsertion.snippet(latex.value.trim(), insertMode)
                // Display formulas go in as an indented block, everything else at the cursor.
                if (insertMode == FormulaInsertion.Mode.DISPLAY) {
                    // insertBlock supplies the argument that indented() uses to shape the display
                    // block.
                    session.insertBlock { snippet.indented(it).text }
                } else {
                    session.insertAtCursor(snippet.text)
                }
                // Dismissal follows the insertion and discards the dialog's state.
                onDismiss()
            }
        },
        enabled = latex.value.isNotBlank(),
    ) {
        Text(texts.insert)
    }
}

/**
 * Only closes the dialog; nothing read is inserted.
 */
@Composable
internal fun MathInputDialogDismiss(onDismiss: () -> Unit, texts: Texts) {
    TextButton(onClick = onDismiss) {
        Text(texts.close)
    }
}

// Shows the install, download progress, installed and failure states of the math model.
@Composable
fun MathModelControls(reader: MathReader) {
    val texts = LocalTexts.current
    when (val model = reader.model) {
        // Absent offers the download; install is also the retry action in the failed state.
        MathReader.ModelState.Absent -> OutlinedButton(onClick = reader::install) {
            Text(texts.mathDownload)
        }
        is MathReader.ModelState.Downloading -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(texts.mathDownloading, style = MaterialTheme.typography.bodySmall)
                // The indicator reads progress as a fraction between 0 and 1.
                LinearProgressIndicator(
                    progress = { model.progress.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Stopping goes through the reader, which owns the download.
            TextButton(onClick = reader::cancelDownload) { Text(texts.mathStopDownload) }
        }
        MathReader.ModelState.Installed -> Text(
            texts.mathDownloaded,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        is MathReader.ModelState.Failed -> Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The failure line includes the state's detail text.
            Text(
                texts.mathDownloadFailed(model.detail),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            OutlinedButton(onClick = reader::install) { Text(texts.mathDownload) }
        }
    }
}

/**
 * Decimal megabytes (one million bytes) with no fraction digits in the texts' locale; NumberFormat
 * rounds half to even, so 123_456_789 gives "123 MB" and 2_500_000 gives "2 MB".
 */
fun megabytes(bytes: Long, t: Texts): String {
    val formatter = NumberFormat.getNumberInstance(t.locale).apply {
        maximumFractionDigits = 0
    }
    return formatter.format(bytes / 1_000_000.0) + " MB"
}

/**
 * Records strokes in pad pixels: finished strokes go into the shared list, the one in progress
 * lives in current until release, and eraser mode deletes whole strokes under the pointer.
 */
@Composable
private fun HandwritingPad(
    strokes: MutableList<List<Offset>>,
    erasing: Boolean,
    ink: Float,
    modifier: Modifier,
) {
    val t = LocalTexts.current
    // The stroke being drawn, kept apart so the canvas shows it before it joins the list.
    val current = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Eraser reach of 12dp, converted to pixels.
    val eraseRadius = with(LocalDensity.current) { 12.dp.toPx() }
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .clip(shape)
            .background(Color.White)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The hint hides once any ink exists, including a stroke still in progress.
        if (strokes.isEmpty() && current.value.isEmpty()) {
            Text(t.mathPadHint, color = Color.Gray)
        }
        Canvas(
            Modifier
                .matchParentSize()
                .pointerInput(erasing) {
                    // The pointerInput key is erasing, so switching tools restarts this loop with
                    // the other branch; each pass handles one gesture from first down to release.
                    awaitEachGesture {
                        val first = awaitFirstDown()
                        if (erasing) {
                            // Remove every stroke that passes within reach of the pointer.
                            strokes.removeAll { stroke ->
                                stroke.any { (it - first.position).getDistance() <= eraseRadius }
                            }
                            // Keeps erasing along the drag; only the first pointer change of each
                            // event is followed.
                            do {
                                val event = awaitPointerEvent()
                                val change = event.changes.first()
                                // Releasing the pointer ends the gesture.
                                if (!change.pressed) break
                                // Consuming keeps the dialog's vertical scroll from also acting on
                                // the drag.
                                change.consume()
                                // The test is against recorded points, not the segments between
                                // them.
                                strokes.removeAll { stroke ->
                                    stroke.any { (it - change.position).getDistance() <= eraseRadius }
                                }
                            } while (true)
                        } else {
                            // The stroke starts with the down point, so a tap leaves a one-point
                            // stroke, drawn as a dot.
                            val stroke = mutableStateListOf<Offset>(first.position)
                            // Pointing current at the live snapshot list lets the canvas redraw as
                            // points are added.
                            current.value = stroke
                            do {
                                val event = awaitPointerEvent()
                                val change = event.changes.first()
                                if (!change.pressed) break
                                val last = stroke.last()
                                // Moves of 1px or less are neither recorded nor consumed, which
                                // thins out jitter.
                                if ((change.position - last).getDistance() > 1f) {
                                    change.consume()
                                    stroke.add(change.position)
                                }
                            } while (true)
                            // Save the finished stroke.
                            val snapshot = stroke.toMutableList()
                            // A plain copy is stored, detaching the finished stroke from the live
                            // list.
                            strokes.add(snapshot)
                            // Cleared after the add, so the stroke passes from current to the list
                            // without disappearing.
                            current.value = emptyList()
                        }
                    }
                },
        ) {
            // Finished strokes are drawn first, with the live one on top.
            strokes.forEach { stroke(it, ink) }
            stroke(current.value, ink)
        }
    }
}

/**
 * width is the full pen width, so a lone point becomes a dot of that diameter, matching the round
 * caps of longer strokes.
 */
private fun DrawScope.stroke(points: List<Offset>, width: Float) {
    when {
        points.isEmpty() -> return
        points.size == 1 -> drawCircle(Color.Black, width / 2f, points[0])
        else -> drawPath(
            path = strokePath(points, Offset.Zero),
            color = Color.Black,
            style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * Subtracts shift from every point; with the drawing's top-left as shift, pad coordinates become
 * bitmap coordinates. Needs at least one point.
 */
private fun strokePath(points: List<Offset>, shift: Offset): Path =
    Path().apply {
        moveTo(points[0].x - shift.x, points[0].y - shift.y)
        points.drop(1).forEach { lineTo(it.x - shift.x, it.y - shift.y) }
    }

/**
 * Rasterises the strokes black on white into a bitmap cropped tightly around them and returns it
 * with the strokes in the same coordinates; null when there are no points.
 */
private fun drawingInput(strokes: List<List<Offset>>, ink: Float): MathInput? {
    val points = strokes.flatten()
    if (points.isEmpty()) return null
    // Margin on each side of the ink's bounds. Example: ink 6, x from 100 to 300 and y from 50 to
    // 90 give pad 22, a 244 by 84 bitmap and origin (78, 28).
    val pad = 16f + ink
    val left = points.minOf { it.x } - pad
    val top = points.minOf { it.y } - pad
    val right = points.maxOf { it.x } + pad
    val bottom = points.maxOf { it.y } + pad
    val width = (right - left).roundToInt().coerceAtLeast(1)
    val height = (bottom - top).roundToInt().coerceAtLeast(1)
    val image = ImageBitmap(width, height)
    val canvas = androidx.compose.ui.graphics.Canvas(image)
    // The bitmap is filled white before any ink, so the image is black on white.
    canvas.drawRect(Rect(0f, 0f, width.toFloat(), height.toFloat()), Paint().apply { color = Color.White })
    val stroke = Paint().apply {
        color = Color.Black
        style = PaintingStyle.Stroke
        strokeWidth = ink
        strokeCap = StrokeCap.Round
        strokeJoin = StrokeJoin.Round
        isAntiAlias = true
    }
    val dot = Paint().apply {
        color = Color.Black
        isAntiAlias = true
    }
    // One-point strokes become dots of the pen width; longer ones are paths shifted by (left,
    // top).
    strokes.forEach { line ->
        if (line.size == 1) {
            canvas.drawCircle(line[0] - Offset(left, top), ink / 2f, dot)
        } else {
            canvas.drawPath(strokePath(line, Offset(left, top)), stroke)
        }
    }
    // The point lists are shifted by the same origin as the image, so they line up with its
    // pixels.
    return MathInput(
        MathInput.Kind.DRAWING,
        gray(image, PixelRect(0, 0, width, height)),
        strokes.map { stroke -> stroke.map { MathPoint((it.x - left).toDouble(), (it.y - top).toDouble()) } },
    )
}

/**
 * Copies the rect's ARGB pixels into one array of width times height and converts it; the rect
 * must lie inside the bitmap.
 */
private fun gray(bitmap: ImageBitmap, rect: PixelRect): GrayImage {
    val pixels = IntArray(rect.width * rect.height)
    bitmap.readPixels(pixels, rect.x, rect.y, rect.width, rect.height)
    return GrayImage.fromArgb(rect.width, rect.height, pixels)
}

/**
 * The order matters: indices 0 and 2 are the left corners and 0 and 1 the top ones, which
 * FormulaCrop's corner arithmetic relies on.
 */
private fun Rect.corners(): List<Offset> = listOf(topLeft, topRight, bottomLeft, bottomRight)

/**
 * Shows the picture fitted into the box, shades everything outside the crop and lets the user drag
 * its corners. Each drag step reports a new pixel rect through onCrop, and the caller passes it
 * back in as crop.
 */
@Composable
private fun FormulaCrop(
    bitmap: ImageBitmap,
    crop: PixelRect,
    onCrop: (PixelRect) -> Unit,
    modifier: Modifier,
) {
    val accent = MaterialTheme.colorScheme.primary
    // Box size in pixels, set by onSizeChanged; both the drawing and the gesture fit the bitmap
    // into it.
    val size = remember { mutableStateOf(IntSize.Zero) }
    // The pointer handler is keyed only on bitmap, so it reads the crop through this updated state
    // rather than the value captured when it started.
    val current = rememberUpdatedState(crop)
    val density = LocalDensity.current
    // How close, in pixels, a press must land to a corner to grab it.
    val touch = with(density) { 24.dp.toPx() }
    val onSize = remember { { next: IntSize -> size.value = next } }
    val input = modifier
        .onSizeChanged(onSize)
        .pointerInput(bitmap) {
            // Drags the crop corner grabbed within [touch] of the pointer.
            var corner = -1
            // corner is an index into corners(), or -1 when the press was not near any corner, in
            // which case the drag does nothing.
            detectDragGestures(
                onDragStart = { start ->
                    val area = Fit(bitmap, size.value).view(current.value)
                    corner = area.corners().indexOfFirst { (it - start).getDistance() <= touch }
                },
                onDragEnd = { corner = -1 },
                onDragCancel = { corner = -1 },
            ) { change, _ ->
                val fit = Fit(bitmap, size.value)
                // With no corner, or a box that has no size yet, the change is left unconsumed.
                if (corner < 0 || fit.w <= 0 || fit.h <= 0) return@detectDragGestures
                change.consume()
                // Maps view pixels to bitmap pixels. Example: fit.x 20, fit.w 500, bitmap width
                // 2000 and pointer x 145 give (145 - 20) * 2000 / 500 = 500.
                val x = ((change.position.x - fit.x) * bitmap.width / fit.w).roundToInt().coerceIn(0, bitmap.width)
                val y = ((change.position.y - fit.y) * bitmap.height / fit.h).roundToInt().coerceIn(0, bitmap.height)
                val rect = current.value
                // An even corner index moves the left edge and an odd one the right; an index
                // below 2 moves the top edge, otherwise the bottom.
                val left = if (corner % 2 == 0) x else rect.x
                val right = if (corner % 2 == 0) rect.x + rect.width else x
                val top = if (corner < 2) y else rect.y
                val bottom = if (corner < 2) rect.y + rect.height else y
                // min and max let a corner be dragged past the opposite edge, flipping the rect
                // rather than making it negative; both edges at 2000 on a 2000-wide bitmap give x
                // 1999 and width 1, so the rect stays inside the bitmap.
                onCrop(
                    PixelRect(
                        minOf(left, right).coerceAtMost(bitmap.width - 1),
                        minOf(top, bottom).coerceAtMost(bitmap.height - 1),
                        (maxOf(left, right) - minOf(left, right)).coerceAtLeast(1),
                        (maxOf(top, bottom) - minOf(top, bottom)).coerceAtLeast(1),
                    )
                )
            }
        }
    // Rebuilt when bitmap, crop or accent change; size is read inside the lambda, so a resize also
    // redraws.
    val draw = remember<DrawScope.() -> Unit>(bitmap, crop, accent) {
        {
            val fit = Fit(bitmap, size.value)
            drawImage(bitmap, dstOffset = IntOffset(fit.x, fit.y), dstSize = IntSize(fit.w, fit.h))
            val area = fit.view(crop)
            // Even-odd fill shades the image outside the crop area.
            val shade = Path().apply {
                // Under even-odd filling the area inside both rectangles counts as outside, so
                // only the band between the image edge and the crop is filled.
                fillType = PathFillType.EvenOdd
                addRect(Rect(fit.x.toFloat(), fit.y.toFloat(), (fit.x + fit.w).toFloat(), (fit.y + fit.h).toFloat()))
                addRect(area)
            }
            // The shade is 40% black over the picture.
            drawPath(shade, Color.Black.copy(alpha = 0.4f))
            drawRect(accent, area.topLeft, area.size, style = Stroke(width = 2.dp.toPx()))
            // Corner handles mark the grab points used by the drag gesture.
            area.corners().forEach { drawCircle(accent, 11.dp.toPx(), it) }
        }
    }
    Canvas(input, onDraw = draw)
}

/** Move or resize a selection; `corner`: -1 moves it, 0-3 drag the top-left, top-right,
 *  bottom-left and bottom-right corner. Keeps it at least 8 px and inside the image. */
private fun moved(r: PixelRect, corner: Int, d: Offset, width: Int, height: Int): PixelRect {
    var left = r.x.toFloat()
    var top = r.y.toFloat()
    var right = (r.x + r.width).toFloat()
    var bottom = (r.y + r.height).toFloat()
    when (corner) {
        -1 -> {
            left += d.x; right += d.x; top += d.y; bottom += d.y
        }

        0 -> {
            left += d.x; top += d.y
        }

        1 -> {
            right += d.x; top += d.y
        }

        2 -> {
            left += d.x; bottom += d.y
        }

        else -> {
            right += d.x; bottom += d.y
        }
    }
    val w = (right - left).coerceIn(8f, width.toFloat())
    val h = (bottom - top).coerceIn(8f, height.toFloat())
    val x = left.coerceIn(0f, width - w)
    val y = top.coerceIn(0f, height - h)
    return PixelRect(x.roundToInt(), y.roundToInt(), w.roundToInt(), h.roundToInt())
}

/** The formula reader's settings. */
@Composable
fun MathSettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val reader = model.math
    // The settings page lays out its rows 10dp apart.
    SettingsPage(t.mathSettings, onDismiss, 10.dp) {
        // The model section appears only when the reader runs on this device; otherwise the page
        // shows the same notice the menu gives a picture with no engine.
        if (reader.onDevice) {
            SettingValue(t.mathModel, megabytes(reader.pin.bytes, t))
            MathModelControls(reader)
            // Removal is offered only once the model is installed; the controls above handle every
            // other state.
            if (reader.model == MathReader.ModelState.Installed) {
                TextButton(
                    onClick = remember(reader) { reader::remove },
                ) {
                    Text(t.mathRemoveModel, color = MaterialTheme.colorScheme.error)
                }
            }
            Footer(t.mathDeviceFooter)
        } else {
            Footer(intelMacNotice(t, model.ai.mathElsewhereOffered))
        }
        // Shown in both cases, whenever reading maths elsewhere is offered.
        if (model.ai.mathElsewhereOffered) {
            Footer(t.mathHandwritingWhere)
        }
    }
}

/**
 * Joins the two texts with a space when the own-key option is offered; otherwise returns only the
 * first text.
 */
fun intelMacNotice(t: Texts, ownKeyOffered: Boolean): String =
    if (ownKeyOffered) "${t.mathIntelMac} ${t.mathIntelMacOwnKey}" else t.mathIntelMac

/**
 * Crop gestures on [current]: a press near one of its corners drags that
 * corner, a press inside it drags with no corner (index -1), and a press
 * anywhere else is ignored. Each drag step reports the moved rect to [onCrop].
 */
private class FormulaCropHandler(
    private val bitmap: ImageBitmap, private val size: MutableState<IntSize>,
    private val current: State<PixelRect>, private val grab: Float,
    private val onCrop: (PixelRect) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        val down = awaitFirstDown()
        val fit = Fit(bitmap, this@FormulaCropHandler.size.value)
        val rect = current.value
        val view = fit.view(rect)
        val corner = view.corners().indexOfFirst { (it - down.position).getDistance() < grab }
        if (corner < 0 && !view.contains(down.position)) return@awaitEachGesture
        drag(down.id) { change ->
            onCrop(moved(rect, corner, (change.position - down.position) / fit.scale, bitmap.width, bitmap.height))
            change.consume()
        }
    }
}
