/*
 * Tests two Android pieces under Robolectric with native graphics: KeystoreSecrets keeping a value
 * across fresh instances until it is removed, and pairingScan reading a pairing offer out of a QR
 * picture.
 */
package com.bradania.latex.android

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.ui.PairingScan
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidPiecesTest {
    @Test
    fun secretsSurviveANewStoreAndCanBeRemoved() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        KeystoreSecrets(context).put("git.token", "ghp_secret")
        // A new instance reads the value, so the value is stored beyond the object that wrote it.
        val again = KeystoreSecrets(context)
        assertEquals("ghp_secret", again["git.token"])
        again.remove("git.token")
        assertNull(KeystoreSecrets(context)["git.token"])
    }

    @Test
    fun pairingCodeInAPictureDecodesIntoTheOffer() {
        val offer = ComputerOffer(ByteArray(32) { it.toByte() }, "Desk", 5123, listOf("127.0.0.1"))
        val matrix = QRCodeWriter().encode(offer.encode(), BarcodeFormat.QR_CODE, 300, 300)
        val picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Each QR module is painted as one black or white pixel of the bitmap.
        for (x in 0 until 300) for (y in 0 until 300) picture.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val scan = pairingScan(picture)
        assertTrue(scan is PairingScan.Found)
        // The offers are compared through their encoded forms.
        assertEquals(offer.encode(), (scan as PairingScan.Found).offer.encode())
        // A null picture counts as cancelled, and an empty 50 by 50 bitmap with no code in it is
        // reported as not ours.
        assertEquals(PairingScan.Cancelled, pairingScan(null))
        assertEquals(PairingScan.NotOurs, pairingScan(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)))
    }
}
