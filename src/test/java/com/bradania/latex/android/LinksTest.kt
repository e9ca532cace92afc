/*
 * Launches MainActivity with view intents under Robolectric and checks where each of two kinds of
 * link lands in the activity's models.
 */
package com.bradania.latex.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bradania.latex.core.coedit.CoeditID
import com.bradania.latex.core.coedit.CoeditInvite
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's links: an invite opens the join dialog holding it; the inbox link re-reads the family inbox. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun anInviteLinkOpensTheJoinDialogWithTheLink() {
        // A freshly made co-edit id turned into an invite gives a link the activity must
        // recognise; the same string is then looked for in the dialog.
        val link = CoeditInvite.make(CoeditID.make()).link
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            // The model is fetched once and read again after the cancel, so the check on
            // pendingLink sees the state the dialog left behind.
            val model = Models.get(activity, null, true)
            val t = model.texts
            compose.onNodeWithText(t.coeditJoinHint).assertExists()
            compose.onNodeWithText(link).assertExists()
            // Cancel must both close the dialog and clear the pending link; both are checked only
            // after waitForIdle lets the UI settle.
            compose.onNodeWithText(t.cancel).performClick()
            compose.waitForIdle()
            assertEquals(null, model.coediting.pendingLink)
            compose.onNodeWithText(t.coeditJoinHint).assertDoesNotExist()
        }
    }

    @Test
    fun theInboxLinkAsksTheFamilyInboxAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bradania = Models.get(controller.get(), null, true).bradania
        // Idling the main looper first lets start-up work finish, so the tick read next is the
        // value before the link and the check counts only the link's one increment.
        shadowOf(Looper.getMainLooper()).idle()
        val before = bradania.inboxTick
        // newIntent hands the inbox link to the already running activity rather than starting a
        // new one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bradania-latex://inbox")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, bradania.inboxTick)
    }
}
