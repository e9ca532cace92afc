package com.bradania.latex.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.ui.PairingScan
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Scans a computer's pairing QR code: the camera app takes a picture, and zxing reads the code in
 * it. Null where the device has no camera.
 */
@Composable
fun rememberPairingScanner(context: Context, onScanned: (PairingScan) -> Unit): (() -> Unit)? {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        onScanned(pairingScan(picture))
    }
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return null
    return remember(launcher) {
        {
            try {
                launcher.launch(null)
            } catch (_: ActivityNotFoundException) {
                onScanned(PairingScan.Unavailable)
            }
        }
    }
}

/** What a picture holds: our pairing offer, another code or none, or nothing taken. */
internal fun pairingScan(picture: Bitmap?): PairingScan {
    picture ?: return PairingScan.Cancelled
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    val text = try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))).text
    } catch (_: ReaderException) {
        return PairingScan.NotOurs
    }
    return ComputerOffer.decode(text)?.let { PairingScan.Found(it) } ?: PairingScan.NotOurs
}
