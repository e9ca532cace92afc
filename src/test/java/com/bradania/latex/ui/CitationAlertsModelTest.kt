/*
 * Checks that a retraction notice on a paper the project cites becomes a citation alert, and that
 * a dismissed alert stays away. The fake FamilyFiles rebuilds its shared catalogue on every
 * catalogues() call from the mutable notices field, so changing that field and calling
 * bradania.refresh() again changes what CitationAlertsModel.look() finds. A second
 * CitationAlertsModel over the same prefs shows that the dismissal is kept in prefs and not only
 * in memory.
 */
package com.bradania.latex.ui

import com.bradania.family.Catalogue
import com.bradania.family.Paper
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.CatalogueFile
import com.bradania.latex.core.FamilyFiles
import com.bradania.latex.core.InboxEntry
import com.bradania.latex.core.ProjectLibrary
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CitationAlertsModelTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** The catalogue another family app shares, holding the one paper the project cites. */
    private var notices = emptyList<Paper.Notice>()

    /**
     * Holds one paper, cite key smith2020, which matches the \cite in the project's main.tex.
     */
    private val files = object : FamilyFiles {
        override fun catalogues(): List<CatalogueFile> {
            val paper = Paper(
                id = "p1", citeKey = "smith2020", bibtex = "@article{smith2020, title={Old results}}",
                title = "Old results", authors = listOf("Smith"), highlights = emptyList(), notices = notices,
            )
            val text = Catalogue("read", Instant.EPOCH, listOf(paper)).encode()
            // The second argument follows the notice count, "0" then "1", so the two catalogues
            // differ in it as well as in their text.
            return listOf(CatalogueFile("read", notices.size.toString()) { text })
        }
        // No inbox entries; writes are dropped and every read finds nothing.
        override fun inbox() = emptyList<InboxEntry>()
        override fun consume(entry: InboxEntry) {}
        override fun write(name: String, text: String?) {}
        override fun read(name: String): String? = null
    }

    @Test
    fun aRetractionOfACitedPaperBecomesAnAlertAndADismissedOneStaysDismissed() = runBlocking {
        val platform = TestPlatform(tmp.root, files)
        val account = AccountModel(BradaniaApi(platform.client, base = platform.apiBase), platform.sessions) {}
        // The development server stands in for a paid plan, as the model's own rule allows.
        val settings = AppSettings(platform.prefs, "http://localhost:1" to "token")
        val bradania = BradaniaModel(platform, account, settings)
        val project = ProjectLibrary(platform.projectsRoot)
            .create("Paper", mapOf("main.tex" to "See \\cite{smith2020}.".toByteArray()), "main.tex")
        // Projects are supplied as a function, here always returning the single project that cites
        // smith2020.
        bradania.projects = { listOf(project) }
        val alerts = CitationAlertsModel(bradania, platform.prefs)

        bradania.refresh()
        alerts.look()
        // With no notices in the catalogue, looking finds nothing.
        assertTrue(alerts.alerts.isEmpty())

        notices = listOf(Paper.Notice(Paper.Notice.Kind.RETRACTION))
        // Refresh comes before look again so that the catalogue rebuilt with the retraction is the
        // one looked at.
        bradania.refresh()
        alerts.look()
        val shown = alerts.alerts.single()
        assertEquals(Paper.Notice.Kind.RETRACTION, shown.alert.kind)
        assertEquals("smith2020", shown.alert.key)
        assertEquals("Old results", shown.title)
        // The project is marked because its main.tex cites the retracted key.
        assertTrue(alerts.marks(project))

        alerts.dismiss(shown)
        alerts.look()
        assertTrue(alerts.alerts.isEmpty())
        // A fresh model over the same prefs still finds no alert, so the dismissal was stored.
        val again = CitationAlertsModel(bradania, platform.prefs)
        again.look()
        assertTrue(again.alerts.isEmpty())
    }
}
