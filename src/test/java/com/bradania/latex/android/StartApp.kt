package com.bradania.latex.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app for a person: MainActivity under Robolectric, its texts printed and a screenshot
 * saved to target/start.png. `-DdevServer=… -DdevToken=… -Ddemo=true` pass MainActivity's debug
 * extras (the app is then run as a debuggable build).
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        val extras = listOf("devServer", "devToken").mapNotNull { name -> System.getProperty(name)?.let { name to it } }
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        val demo = System.getProperty("demo") == "true"
        if (demo) intent.putExtra("demo", true)
        if (extras.isNotEmpty() || demo) {
            ApplicationProvider.getApplicationContext<android.app.Application>().applicationInfo.flags =
                ApplicationProvider.getApplicationContext<android.app.Application>().applicationInfo.flags or
                    ApplicationInfo.FLAG_DEBUGGABLE
        }
        // Frames run only as the clock moves, so a screen that animates without end (a spinner)
        // still lets the start finish.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val root = activity.window.decorView
        println("On screen:")
        texts(root).forEach { println("  $it") }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog?.window?.decorView?.let { view -> println("In a dialog:"); texts(view).forEach { println("  $it") } }
        save(root, File("target/start.png"))
        dialog?.window?.decorView?.let { save(it, File("target/start-dialog.png")) }
        println("Screenshot: target/start.png")
    }

    private fun texts(view: View): List<String> = composeRoots(view).flatMap { owner ->
        buildList { collect(owner.semanticsOwner.unmergedRootSemanticsNode, this) }
    }

    private fun collect(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { into += "[${it.text}]" }
        node.children.forEach { collect(it, into) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View, file: File) {
        val width = view.width.coerceAtLeast(1)
        val height = view.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
