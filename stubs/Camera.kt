// Stands for the device's camera and picture pickers (Robolectric has none): the app's request for a picture is
// answered with the file that the launcher's -Dpicture=FILE names, as a camera or a picker would hand it back.
package stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Camera {
    private val picture: File? get() = System.getProperty("picture")?.let(::File)

    /** With a picture named, the device has a camera. */
    fun install() {
        if (picture != null) shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    /** Answers the app's open requests for a picture: a camera's picture (preview or saved), or a picker's file. */
    fun answer(activity: Activity) {
        val file = picture ?: return
        val shadow = shadowOf(activity)
        while (true) {
            val request = shadow.nextStartedActivityForResult?.intent ?: return
            val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
            val reply = when {
                request.action == MediaStore.ACTION_IMAGE_CAPTURE && output != null -> Intent().also {
                    activity.contentResolver.openOutputStream(output)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
                }
                request.action == MediaStore.ACTION_IMAGE_CAPTURE -> Intent().putExtra("data", file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) })
                request.action == MediaStore.ACTION_PICK_IMAGES ||
                    request.type?.startsWith("image/") == true ||
                    request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.any { it.startsWith("image/") } == true ->
                    Intent().setData(Uri.fromFile(file))
                else -> continue
            }
            shadow.receiveResult(request, Activity.RESULT_OK, reply)
        }
    }
}
