package com.bradania.latex.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.ui.AppModel
import com.bradania.latex.ui.LatexApp
import com.bradania.latex.ui.isDark
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {
    private lateinit var model: AppModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Debug-only test hooks (ignored unless the app is debuggable):
        // a dev server/token override and a demo project.
        val debug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val devServer = if (debug) intent.getStringExtra("devServer") else null
        val devToken = if (debug) intent.getStringExtra("devToken") else null
        val demo = debug && intent.getBooleanExtra("demo", false)
        // Models.get hands back the existing model after the first call, so the dev override and
        // checkUpdates only count on the first creation in a process; a dev server without a token
        // (or the reverse) is ignored.
        model = Models.get(
            applicationContext,
            devOverride = if (devServer != null && devToken != null) devServer to devToken else null,
            checkUpdates = !demo,
        )
        model.languagesChanged()
        val demoProject = if (demo) model.demoProject() else null
        setContent {
            // Switch the Activity-level system bar styling whenever
            // the resolved appearance changes, so the status/nav icons
            // stay legible.
            val dark = model.settings.appearance.isDark()
            // Keyed on dark, so the bar styling is reapplied only when the resolved appearance
            // flips, not on every recomposition.
            androidx.compose.runtime.LaunchedEffect(dark) {
                // Re-call EdgeToEdge with a styled config so the
                // status/navigation scrim swatches and the system-
                // bar icons follow the resolved theme.
                enableEdgeToEdge(
                    statusBarStyle = androidx.activity.SystemBarStyle.auto(
                        android.graphics.Color.TRANSPARENT,
                        android.graphics.Color.TRANSPARENT,
                    ) { dark },
                    navigationBarStyle = androidx.activity.SystemBarStyle.auto(
                        LIGHT_SCRIM,
                        DARK_SCRIM,
                    ) { dark },
                )
            }
            LatexApp(model, demoProject, demo)
        }
        // A cold start from an inbox or invite link.
        received(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later reads of intent see this link rather than the one
        // that launched the Activity.
        setIntent(intent)
        received(intent)
    }

    /** Routes an incoming VIEW link: signals the inbox on an inbox
     * callback, and stashes a co-edit invite link (cold start + warm
     * resume) for the app to redeem. */
    private fun received(intent: Intent?) {
        val uri = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        // The inbox check and the invite check are independent; a link matching both triggers
        // both.
        if (uri.scheme == "bradania-latex" && uri.host == "inbox") model.bradania.inboxArrived()
        // Co-edit entrypoint. Store the raw URL; the coediting model
        // parses it.
        if (CoeditInvite.parse(uri.toString()) != null) model.coediting.setPendingLink(uri.toString())
    }

    override fun onResume() {
        super.onResume()
        // Allow the Play billing client to launch purchase sheets on
        // this Activity (held weakly).
        (model.billing as? PlayBilling)?.activity = WeakReference(this)
    }

    override fun onPause() {
        // Drop the Activity ref while paused; onResume re-attaches it.
        val billing = (model.billing as? PlayBilling)
        // The identity check leaves alone a reference that another MainActivity instance has
        // already set.
        if (billing != null && billing.activity?.get() === this) billing.activity = null
        super.onPause()
    }

    override fun onStop() {
        // Only a real background leaves the co-editing session. A
        // configuration change (rotation / fold) also stops the activity,
        // but isChangingConfigurations is true then, and co-editing must
        // not end for it.
        if (!isChangingConfigurations) model.coediting.background()
        super.onStop()
    }
}
