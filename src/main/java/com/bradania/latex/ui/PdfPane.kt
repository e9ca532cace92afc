package com.bradania.latex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.PDFPageLook
import com.bradania.latex.core.SyncTeX
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// SyncTeX-aware PDF view mode.
//
//  * Pages of the session's output PDF, vertically scrolling, rendered via
//    [PdfDocument]; reopens when the document version changes (compiles).
//  * Tap a page: inverse search through [ProjectSession.jumpToSource].
//  * After a forward-sync jump, the target page is scrolled into view and the
//    hit box is highlighted with an overlay rectangle.
//  * The look (PDFPageLook) maps to a render filter on every page.
@Composable
fun PdfPane(
  session: ProjectSession,
  platform: Platform,
  modifier: Modifier = Modifier,
  look: PDFPageLook = PDFPageLook.WHITE_PAPER,
  /** Invoked after a page tap has started an inverse search. */
  onTapped: () -> Unit = {},
) {
  val pdf = session.pdfFile
  if (pdf == null) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Text(LocalTexts.current.pdfPlaceholder, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    return
  }
  var doc by remember { mutableStateOf<PdfDocument?>(null) }
  // Reopen when the file or the document version changes (new compile).
  LaunchedEffect(pdf, session.pdfVersion) {
    var fresh: PdfDocument? = null
    val opened =
      try {
        withContext(Dispatchers.IO) {
          runCatching { platform.openPdf(pdf) }.getOrNull().also { fresh = it }
        }
      } catch (e: CancellationException) {
        // A cancelled reopen closes the document it opened, since nothing else holds it.
        fresh?.close()
        throw e
      }
    // Opening runs on the IO dispatcher; a failed open yields null, which blanks the pages and
    // still closes the previous document.
    val previous = doc
    doc = opened
    // The new document is published before the old one is closed, so a composition never draws
    // pages from a closed document.
    previous?.close()
  }
  // Keyed on Unit so it runs only when the pane leaves composition; reopens close their
  // predecessor themselves.
  DisposableEffect(Unit) { onDispose { doc?.close() } }

  val listState = rememberLazyListState()
  // Highlight from the last forward-sync jump (1-based PDF page + rect).
  var highlight by remember { mutableStateOf<SyncTeX.Location?>(null) }
  // Scroll the target page into view whenever the session asks for a jump.
  LaunchedEffect(session.pdfJump, doc) {
    val jump = session.pdfJump ?: return@LaunchedEffect
    if (doc == null) return@LaunchedEffect
    // Locations are 1-based while list items are 0-based; a page of 0 or below is clamped to the
    // first item.
    listState.animateScrollToItem((jump.location.page - 1).coerceAtLeast(0))
    highlight = jump.location
    // A new jump or document restarts this effect and cancels the pending clear.
    delay(1800)
    highlight = null
  }

  val filter = remember(look) { pageFilter(look) }
  val surround = pagesSurround(look, LocalDarkTheme.current)
  Box(
    modifier
      .fillMaxSize()
      .background(surround ?: MaterialTheme.colorScheme.surfaceVariant)
      .testTag("pdf.pages"),
    contentAlignment = Alignment.TopStart,
  ) {
    // Nothing but the background is drawn while opening is in progress or after it failed.
    val pdfDoc = doc ?: return@Box
    LazyColumn(
      state = listState,
      contentPadding = PaddingValues(12.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // The key includes the version, so pages of a new compile never reuse item state from the
      // previous one.
      items(pdfDoc.pageCount, key = { "${session.pdfVersion}-$it" }) { i ->
        val paper =
          when {
            // This is the page background shown until the bitmap arrives, matching the dark
            // filter.
            look.darkened -> Color(0xFF1C1C1C)
            look.tint == null -> Color.White
            else -> Color(look.pageColor.rgb.argb)
          }
        PdfPageView(
          document = pdfDoc,
          index = i,
          highlight = highlight,
          filter = filter,
          paper = paper,
        ) { x, y ->
          session.jumpToSource(i + 1, x, y)
          onTapped()
        }
      }
    }
  }
}

@Composable
private fun PdfPageView(
  document: PdfDocument,
  index: Int,
  highlight: SyncTeX.Location?,
  filter: ColorFilter?,
  paper: Color,
  onTap: (Double, Double) -> Unit,
) {
  val size = remember(document, index) { document.pageSize(index) }
  val wPt = size.first
  val ratio = wPt / size.second
  BoxWithConstraints(
    Modifier.fillMaxWidth().aspectRatio(ratio).background(paper)
  ) {
    // Render width is clamped to 200..2400 px regardless of layout width.
    val px = constraints.maxWidth.coerceIn(200, 2400)
    var image by remember(document, index) { mutableStateOf<ImageBitmap?>(null) }
    // Re-render only when the width moves to another 120 px step.
    LaunchedEffect(document, index, px / 120) {
      // A failed render clears any earlier bitmap, leaving only the paper color.
      image = runCatching { document.render(index, px) }.getOrNull()
    }
    val bmp = image
    if (bmp != null) {
      Image(
        bitmap = bmp,
        contentDescription = LocalTexts.current.pageN(index + 1),
        modifier = Modifier.fillMaxSize(),
        colorFilter = filter,
      )
    }
    val hl = highlight
    if (hl != null && hl.page == index + 1) {
      val color = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
      Canvas(Modifier.fillMaxSize()) {
        // Pixels per PDF point, for example 1224 px over 612 pt gives 2.
        val s = this.size.width / wPt
        val r = hl.rect
        drawRect(
          color = color,
          topLeft = Offset((r.x * s).toFloat() - 4f, (r.y * s).toFloat() - 3f),
          size = Size((r.width * s).toFloat() + 8f, (r.height * s).toFloat() + 6f),
        )
      }
    }
    // Tap layer -> inverse search. Taps map to PDF points with the current
    // render scale (this.size.width px over wPt pt).
    Box(
      Modifier.fillMaxSize().pointerInput(document, index) {
        detectTapGestures { o ->
          val s = this.size.width / wPt
          // Dividing by the scale turns pixels into PDF points, measured from the page's top-left.
          onTap((o.x / s).toDouble(), (o.y / s).toDouble())
        }
      }
    )
  }
}

/** PDFPageLook -> render color filter. */
fun pageFilter(look: PDFPageLook): ColorFilter? {
  if (look.darkened) {
    val m = PDFPageLook.DARK_MATRIX.map { it.toFloat() }.toFloatArray()
    return ColorFilter.colorMatrix(ColorMatrix(m))
  }
  val tint = look.tint ?: return null
  // Each color channel is scaled by tint/255 and alpha is kept; 255 leaves a channel unchanged and
  // 128 roughly halves it.
  val m =
    floatArrayOf(
      tint.r / 255f, 0f, 0f, 0f, 0f,
      0f, tint.g / 255f, 0f, 0f, 0f,
      0f, 0f, tint.b / 255f, 0f, 0f,
      0f, 0f, 0f, 1f, 0f,
    )
  return ColorFilter.colorMatrix(ColorMatrix(m))
}

/** Background behind the page column; null means the theme's default. */
fun pagesSurround(look: PDFPageLook, darkTheme: Boolean): Color? {
  if (look.darkened) return Color(0xFF101315)
  // Under a dark theme, tinted looks use the theme background, not their own surround.
  if (darkTheme) return null
  if (look.tint != null) {
    val surround = look.pageColor.surround
    if (surround != null) return Color(surround.argb)
  }
  return null
}
