package com.bradania.latex.android

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.viewinterop.AndroidView
import com.bradania.latex.ui.MathRenderer
import org.json.JSONObject

/**
 * Typesets with KaTeX in a WebView, from the katex/ files that the build puts into the assets.
 * [fallback] shows until KaTeX reports the formula typeset, and stays where scripts don't run or
 * KaTeX refuses the formula.
 */
object KatexRenderer : MathRenderer {
    @SuppressLint("SetJavaScriptEnabled")
    @Composable
    override fun Formula(latex: String, display: Boolean, modifier: Modifier, fallback: @Composable () -> Unit) {
        var typeset by remember(latex, display) { mutableStateOf(false) }
        Box(modifier) {
            if (!typeset) fallback()
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        setBackgroundColor(Color.TRANSPARENT)
                        settings.javaScriptEnabled = true
                    }
                },
                update = { view ->
                    view.removeJavascriptInterface(BRIDGE)
                    view.addJavascriptInterface(Bridge { typeset = true }, BRIDGE)
                    view.loadDataWithBaseURL("file:///android_asset/katex/", page(latex, display), "text/html", "utf-8", null)
                },
                modifier = Modifier.alpha(if (typeset) 1f else 0f),
            )
        }
    }

    private class Bridge(private val done: () -> Unit) {
        @JavascriptInterface
        fun typeset() = done()
    }

    private fun page(latex: String, display: Boolean): String = """
        <!DOCTYPE html><html><head><meta charset="utf-8">
        <link rel="stylesheet" href="katex.min.css"><script src="katex.min.js"></script>
        <style>body{margin:0;background:transparent}</style></head><body><div id="f"></div><script>
        try {
          katex.render(${JSONObject.quote(latex)}, document.getElementById("f"), {displayMode: $display, throwOnError: true});
          $BRIDGE.typeset();
        } catch (e) {}
        </script></body></html>
    """.trimIndent()

    private const val BRIDGE = "formula"
}
