package com.bradania.latex.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.ShadowPdfRenderer
import stubs.Camera
import stubs.ShadowServiceDiscovery
import stubs.ShadowTextServices

/**
 * Starts the app for a person: MainActivity under Robolectric, the window focused as on a device,
 * its texts printed and a screenshot saved to target/start.png. `-DdevServer=… -DdevToken=…
 * -Ddemo=true` pass MainActivity's debug extras; these, or `-Ddebuggable=true`, run the app as a
 * debuggable build. `-DdevCoeditEmail=…` saves the co-edit dev e-mail. `-Dsteps=FILE` (or `-` for
 * the console) reads a person's steps, one a line:
 * `tap TEXT`, `touch X Y`, `type TEXT` (into the first field) or `type LABEL=TEXT`, `wait SECONDS`,
 * `open URI`, `back`, `focus`, `blur`, `show`, `quit`.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false, or with the stand-ins:
 * bash stubs/start.sh
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.Page::class, ShadowTextServices::class, ShadowServiceDiscovery::class],
)
// The JDK's TLS provider, which reads the trust store the stand-ins hand the launcher (javax.net.ssl.trustStore).
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartApp {
    private lateinit var controller: ActivityController<MainActivity>

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        val extras = listOf("devServer", "devToken").mapNotNull { name -> System.getProperty(name)?.let { name to it } }
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        val demo = System.getProperty("demo") == "true"
        if (demo) intent.putExtra("demo", true)
        if (extras.isNotEmpty() || demo || System.getProperty("debuggable") == "true") {
            ApplicationProvider.getApplicationContext<android.app.Application>().applicationInfo.flags =
                ApplicationProvider.getApplicationContext<android.app.Application>().applicationInfo.flags or
                    ApplicationInfo.FLAG_DEBUGGABLE
        }
        // The person at the co-edit relay: the saved dev e-mail, as typed in the co-edit settings.
        System.getProperty("devCoeditEmail")?.let { email ->
            ApplicationProvider.getApplicationContext<android.app.Application>()
                .getSharedPreferences("bradania-latex", android.content.Context.MODE_PRIVATE)
                .edit().putString("devCoeditEmail", email).commit()
        }
        // Frames run only as the clock moves, so a screen that animates without end (a spinner)
        // still lets the start finish.
        ShadowChoreographer.setPaused(true)
        Camera.install()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle(1.0)
        // As on a device: the shown window gets the focus, and with it the app's on-focus work.
        controller.windowFocusChanged(true)
        settle(1.0)
        for (line in steps().orEmpty()) {
            if (!step(line.trim())) break
        }
        show()
    }

    private fun steps(): Sequence<String>? = when (val from = System.getProperty("steps")) {
        null, "" -> null
        "-" -> generateSequence { print("> "); System.out.flush(); readLine() }
        else -> File(from).readLines().asSequence()
    }

    /** Runs one step; false ends the steps. */
    private fun step(line: String): Boolean {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (word) {
            "", "#" -> return true
            "quit" -> return false
            "show" -> show()
            "tap" -> if (!tap(rest)) println("Nothing to tap shows \"$rest\"")
            // A text with '=' (a link) whose first part names no field goes into the first field whole.
            "type" -> if (!type(rest.substringBefore('=', ""), rest.substringAfter('=')) && !type("", rest)) {
                println("No field for \"$rest\"")
            }
            "wait" -> settle(rest.toDoubleOrNull() ?: 1.0)
            "open" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "touch" -> rest.split(' ').mapNotNull { it.toFloatOrNull() }.takeIf { it.size == 2 }
                ?.let { (x, y) -> touch(x, y) } ?: println("touch X Y: a point of the screenshot")
            "back" -> controller.get().onBackPressedDispatcher.onBackPressed()
            "focus" -> controller.windowFocusChanged(true)
            "blur" -> controller.windowFocusChanged(false)
            else -> println("Steps: tap TEXT, touch X Y, type [LABEL=]TEXT, wait SECONDS, open URI, back, focus, blur, show, quit")
        }
        settle(0.5)
        return true
    }

    /** Lets [seconds] pass, on the app's clock and for its threads that wait on a server. */
    private fun settle(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            Snapshot.sendApplyNotifications()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // Compose lays out in its draw pass, which no screen asks for here: as the compose test rule does.
            roots().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
            Camera.answer(controller.get())
        }
    }

    /** Prints the texts of every window (the activity's, then dialogs and menus) and saves screenshots. */
    private fun show() {
        roots().forEachIndexed { index, view ->
            println(if (index == 0) "On screen:" else "In a window above it:")
            texts(view).forEach { println("  $it") }
            val file = File(if (index == 0) "target/start.png" else "target/start-dialog${if (index > 1) index else ""}.png")
            save(view, file)
            println("Screenshot: $file")
        }
    }

    /** The app's windows, the activity's first. */
    private fun roots(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        val others = global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it !== controller.get().window.decorView }
        return listOf(controller.get().window.decorView) + others.filter { it.isShown }
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> =
        roots().reversed().flatMap(::composeRoots).flatMap { it.semanticsOwner.getAllSemanticsNodes(merged) }

    private fun SemanticsNode.shows(text: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.any { it == text } == true

    /** Taps the top-most node that shows [text] and can be tapped; one shown disabled takes no finger, as on a device. */
    private fun tap(text: String): Boolean {
        val node = nodes(true).firstOrNull {
            it.shows(text) && SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config
        } ?: return false
        node.config[SemanticsActions.OnClick].action?.invoke()
        return true
    }

    /** A finger down and up at ([x], [y]) of the top-most window, in the screenshot's pixels. */
    private fun touch(x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to time, MotionEvent.ACTION_UP to time + 50)) {
            MotionEvent.obtain(time, at, action, x, y, 0).also { roots().last().dispatchTouchEvent(it) }.recycle()
        }
    }

    /** Types [text] into the field labelled [label], or into the first field when none is named. */
    private fun type(label: String, text: String): Boolean {
        val fields = nodes(true).filter { SemanticsActions.SetText in it.config }
        val field = (if (label.isEmpty()) fields.firstOrNull() else fields.firstOrNull { it.shows(label) }) ?: return false
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        return true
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
