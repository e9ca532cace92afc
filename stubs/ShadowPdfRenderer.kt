// Stands in for the host's PDF renderer under Robolectric: android.graphics.pdf.PdfRenderer (pdfium on a device) opened and drawn with Apache PDFBox.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Android 15's PdfRenderer needs the native pdfium that the plain JVM lacks; this shadow reads the
 * document with PDFBox instead, so the app's own code runs unchanged. Register it with its [Page]
 * in `@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.Page::class])`.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @field:RealObject
    private lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    private lateinit var document: PDDocument
    private lateinit var pdfRenderer: PDFRenderer

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // The renderer owns the descriptor, so the stream over it is left open for close().
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readAllBytes())
        pdfRenderer = PDFRenderer(document)
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        document.close()
        input.close()
    }

    @Implementation
    protected fun finalize() {}

    /** A page of the document: its size in points, as pdfium gives it (crop box, turned by its rotation). */
    @Implements(PdfRenderer.Page::class)
    class Page {
        private lateinit var renderer: ShadowPdfRenderer
        private var index = 0
        private var width = 0
        private var height = 0

        @Implementation
        protected fun __constructor__(owner: PdfRenderer, index: Int) {
            renderer = Shadow.extract(owner)
            this.index = index
            val page = renderer.document.getPage(index)
            val turned = page.rotation % 180 != 0
            width = (if (turned) page.cropBox.height else page.cropBox.width).toInt()
            height = (if (turned) page.cropBox.width else page.cropBox.height).toInt()
        }

        @Implementation
        protected fun getIndex(): Int = index

        @Implementation
        protected fun getWidth(): Int = width

        @Implementation
        protected fun getHeight(): Int = height

        /** Draws the page over the bitmap's pixels, stretched to the whole bitmap (no clip nor transform given). */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            require(destClip == null && transform == null) { "only whole-bitmap rendering stands in here" }
            val w = destination.width
            val h = destination.height
            // PDFBox clears the page to the background first: a transparent one, laid over the bitmap as pdfium draws.
            val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            page.createGraphics().run {
                background = java.awt.Color(0, 0, 0, 0)
                try {
                    renderer.pdfRenderer.renderPageToGraphics(index, this, w.toFloat() / width, h.toFloat() / height)
                } finally {
                    dispose()
                }
            }
            val pixels = IntArray(w * h)
            destination.getPixels(pixels, 0, w, 0, 0, w, h)
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, w, h, pixels, 0, w)
            image.createGraphics().run { drawImage(page, 0, 0, null); dispose() }
            image.getRGB(0, 0, w, h, pixels, 0, w)
            destination.setPixels(pixels, 0, w, 0, 0, w, h)
        }

        @Implementation
        protected fun close() {}

        @Implementation
        protected fun finalize() {}
    }
}
