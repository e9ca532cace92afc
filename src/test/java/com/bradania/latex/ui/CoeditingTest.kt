/*
 * Covers two parts of coediting: pending join links, and saved edits reaching a shared project's
 * stored documents. The idle scope uses a StandardTestDispatcher that is never advanced, so
 * anything launched on it is queued and never runs. In the second test, a Proxy relay lets only
 * create through, so any other relay call fails the test.
 */
package com.bradania.latex.ui

import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditDocuments
import com.bradania.latex.core.coedit.CoeditID
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.CoeditRelay
import com.bradania.latex.core.coedit.CoeditStore
import com.bradania.latex.core.coedit.SecretCoeditSecrets
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoeditingTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A scope whose launches never run, so nothing reaches for the network. */
    private val idle = CoroutineScope(StandardTestDispatcher())

    @Test fun pendingLinkKeepsAnInviteAndRefusesAnythingElse() {
        // The Coediting that the app model builds, as MainActivity reaches it.
        val coediting = AppModel(TestPlatform(tmp.root), checkUpdates = false).coediting
        // A join-looking link that does not parse as an invite is refused, leaving pendingLink
        // null.
        coediting.setPendingLink("https://example.org/latex/join/not-an-invite")
        assertNull(coediting.pendingLink)
        // A freshly made invite's link is kept exactly as given.
        val link = CoeditInvite.make(CoeditID.make()).link
        coediting.setPendingLink(link)
        assertEquals(link, coediting.pendingLink)
    }

    @Test fun savedEditGoesToTheSharedProject() = runBlocking {
        val dir = tmp.newFolder("paper").apply { resolve("main.tex").writeText("a") }
        val root = tmp.newFolder("coedit")
        // The relay only has to accept the new project.
        val relay = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CoeditRelay::class.java)) { _, method, _ ->
            if (method.name == "create") Unit else error("no relay call expected: ${method.name}")
        } as CoeditRelay
        // The shared project keeps its state under root. With idle as its scope, none of its
        // launched work runs during the test.
        val coedit = CoeditProject.start(
            dir, "paper", "Paper", "u1", "a@example.org", root, SecretCoeditSecrets(TestPlatform(tmp.root).secrets), relay, emptyList(), idle,
        )
        val session = ProjectSession(Project(dir), tmp.newFolder("cache"), idle, Texts.of(AppLanguage.EN), HistoryStore(tmp.newFolder("history")))
        // Attaching links the session's saves to the shared project.
        session.attach(coedit, idle)
        session.edit(TextFieldValue("b"))
        session.save()

        // written maps document ids to file paths, so the entry whose value is main.tex gives that
        // file's id.
        val id = coedit.state.written.entries.first { it.value == "main.tex" }.key
        // The documents are reloaded from disk through CoeditStore, so the check reads what the
        // save stored.
        val docs = CoeditDocuments.load(CoeditStore(root, coedit.state.project).loadDocuments())
        assertEquals("b", docs.text(id))
    }
}
