/*
 * Lets the user pick images through the system photo picker, the document picker or the camera,
 * and hands the results to Compose callers. Figure picks go through readImage, which returns a
 * display name and bytes to onPicked. Math picks go through decodePicture, which returns a
 * downscaled ImageBitmap, or null on failure. Each composable remembers its launchers and returns
 * a list of sources whose actions start them. The camera path shares one cache file between the
 * launch action and the result callback. androidLicences pairs display names with licence text,
 * reading each from assets first.
 */
package com.bradania.latex.android

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import com.bradania.latex.core.FigureInsert
import com.bradania.latex.ui.ImageSource
import com.bradania.latex.ui.Licence
import com.bradania.latex.ui.MathPictureSource
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Android image pickers for figures and math pictures, plus the app's licence
 * list. Picked figure files keep their bytes when the extension is a known
 * format and are re-encoded as JPEG otherwise; math pictures are decoded with
 * the long edge capped at [SOURCE_MAX_EDGE].
 */

private const val SOURCE_MAX_EDGE = 3000

@Composable
fun rememberAndroidImagePickers(context: Context, onPicked: (name: String, bytes: ByteArray) -> Unit): List<ImageSource> {
    // One callback serves both launchers. It is re-created only when context or onPicked changes.
    // A null uri (picker cancelled) or a failed read means onPicked is not called.
    val handler = remember(context, onPicked) {
        { uri: Uri? ->
            uri?.let { readImage(context, it) }?.let { onPicked(it.first, it.second) }
            Unit
        }
    }
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), handler)
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), handler)
    // The list is rebuilt only when a launcher instance changes, so callers get a stable list
    // across recompositions.
    return remember(photos, files) {
        listOf(
            ImageSource(ImageSource.Kind.PHOTOS) {
                photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            ImageSource(ImageSource.Kind.FILES) {
                // PDFs are offered here. A PDF whose extension is missing from
                // FigureInsert.formats falls into the decode branch of readImage.
                files.launch(arrayOf("image/*", "application/pdf"))
            },
        )
    }
}

/**
 * Any exception from the query, the read, the decode or the compress becomes null through
 * getOrNull, which silently drops the pick.
 */
private fun readImage(context: Context, uri: Uri): Pair<String, ByteArray>? = runCatching {
    val resolver = context.contentResolver
    // The name comes from the first cursor row. It falls back to "figure" when the query returns
    // no cursor, no rows or a null name.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: "figure"
    val raw = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
    // The extension is compared in lower case, so "Plot.PNG" yields "png". A name with no dot
    // yields "" and always takes the re-encode branch. For example, "IMG_1.HEIC" becomes
    // "IMG_1.jpg", and "figure" becomes "figure.jpg".
    if (name.substringAfterLast('.', "").lowercase() in FigureInsert.formats) name to raw
    else {
        // HEIC & co: decode to a software bitmap and insert as JPEG.
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(raw))) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // Compresses at quality 92 into an in-memory buffer.
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()
        name.substringBeforeLast('.') + ".jpg" to jpeg
    }
}.getOrNull()

@Composable
fun rememberAndroidMathPictures(context: Context, onPicked: (ImageBitmap?) -> Unit): List<MathPictureSource> {
    // Stable cache file: the camera app writes into it and it is deleted once
    // the capture result arrives.
    val capture = remember { context.cacheDir.resolve("camera/formula.jpg") }
    // A cancelled pick (null uri) produces no call. A failed decode reports null.
    val handler = remember(onPicked, context) {
        { uri: Uri? -> uri?.let { onPicked(decodePicture(ImageDecoder.createSource(context.contentResolver, it))) }; Unit }
    }
    // The file is deleted after every result, including a cancelled capture, so a later launch
    // never reads a stale photo.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) onPicked(decodePicture(ImageDecoder.createSource(capture)))
        capture.delete()
    }
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), handler)
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), handler)
    // Checked once and kept for the life of the composition. It is not a key of the list below.
    val hasCamera = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    return remember(camera, photos, files) {
        buildList {
            if (hasCamera) add(MathPictureSource(MathPictureSource.Kind.CAMERA) {
                // The camera subdirectory of the cache may not exist yet. getUriForFile throws
                // when the file isn't covered by the provider, and that failure is reported as
                // null.
                capture.parentFile?.mkdirs()
                runCatching {
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.camera", capture)
                    camera.launch(uri)
                }.onFailure { onPicked(null) }
            })
            add(MathPictureSource(MathPictureSource.Kind.PHOTOS) {
                photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            })
            add(MathPictureSource(MathPictureSource.Kind.FILES) {
                files.launch(arrayOf("image/*"))
            })
        }
    }
}

/** Decode downsampled (long edge ≤ SOURCE_MAX_EDGE). */
private fun decodePicture(source: ImageDecoder.Source): ImageBitmap? = runCatching {
    ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        // For example, 4000×3000 gives a scale of 0.75 and a target of 3000×2250. The
        // coerceAtLeast(1) keeps extreme shapes valid: 6000×1 would otherwise scale to 3000×0.
        val longEdge = maxOf(info.size.width, info.size.height)
        if (longEdge > SOURCE_MAX_EDGE) {
            val scale = SOURCE_MAX_EDGE.toDouble() / longEdge
            decoder.setTargetSize(
                (info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1),
            )
        }
    }.asImageBitmap()
}.getOrNull()

/** App licences with third‑party notices, in display order. */
fun androidLicences(context: Context): List<Licence> {
    // Reads a bundled asset, falling back to the class path.
    fun read(name: String) =
        runCatching { context.assets.open(name).use { it.readBytes().decodeToString() } }.getOrNull()
            ?: Licence.classPath(name)

    // Entries for which Licence.of returns null are dropped. Each file is read from assets first,
    // then from the class path.
    return listOf(
        "KaTeX (MIT)" to listOf("katex/LICENSE"),
        "KaTeX fonts (SIL OFL 1.1)" to listOf("licences/katex-fonts.txt"),
        "TexTeller 2.x model (MIT)" to listOf("licences/texteller.txt"),
        "ONNX Runtime 1.32.0 (MIT)" to listOf("licences/onnxruntime.txt", "licences/onnxruntime-notices.txt"),
    ).mapNotNull { (name, files) -> Licence.of(name, files, ::read) }
}
