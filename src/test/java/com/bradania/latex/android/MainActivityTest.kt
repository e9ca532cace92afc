/*
 * Drives MainActivity under Robolectric, once through its first screens with the compose rule and
 * once by handing it view intents, to check that only a well-formed co-edit invite link is kept as
 * the pending link.
 */
package com.bradania.latex.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheIntroThenShowsTheLibrary() {
        // A fresh start shows the intro; pressing Skip must lead to the library screen, titled
        // Bradania for LaTeX.
        compose.onNodeWithText("Welcome").assertExists()
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Bradania for LaTeX").assertExists()
    }

    @Test
    fun keepsAnInviteLinkAndPassesOverOtherLinks() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val link = "texcoedit://join/" + "A".repeat(22) + "." + "B".repeat(22) + "#k=" + "C".repeat(43)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("texcoedit://join/nothing")))
        val coediting = Models.get(controller.get(), null, true).coediting
        assertEquals(null, coediting.pendingLink)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, coediting.pendingLink)
    }
}
