package com.bradania.latex.android

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheIntroThenShowsTheLibraryAndKeepsAnInviteLink() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val root = controller.get().window.decorView
        assertTrue(texts(root).toString(), "Welcome" in texts(root))
        assertTrue(click(root, "Skip"))
        assertTrue(texts(root).toString(), "Bradania for LaTeX" in texts(root))

        val link = "texcoedit://join/" + "A".repeat(22) + "." + "B".repeat(22) + "#k=" + "C".repeat(43)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, Models.get(controller.get(), null, true).coediting.pendingLink)
    }
}
