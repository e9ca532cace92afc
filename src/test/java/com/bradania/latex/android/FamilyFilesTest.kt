/*
 * Checks that publishing from the Bradania model writes three JSON files through
 * ProviderFamilyFiles, notifies one content URI per file, and that reading one back through the
 * content resolver is refused to a caller that is not a family app. The real ProviderFamilyFiles
 * is wrapped by delegation so that only catalogues() is replaced, with one in-memory sibling
 * catalogue holding paper p1. The model is built on a TestPlatform that uses those files. A
 * one-file project's references are pointed at that catalogue, and refresh is called before
 * publish.
 */
package com.bradania.latex.android

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.bradania.family.Catalogue
import com.bradania.family.Paper
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.CatalogueFile
import com.bradania.latex.core.FamilyFiles
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectLibrary
import com.bradania.latex.ui.AccountModel
import com.bradania.latex.ui.AppSettings
import com.bradania.latex.ui.BradaniaModel
import com.bradania.latex.ui.TestPlatform
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyFilesTest {
    @Test
    fun linksMarksAndAcceptsArePublishedWhereTheProviderServesThemToFamilyAppsOnly() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val own = ProviderFamilyFiles(context)
        // No app here is signed as a family app, so the one sibling catalogue is handed in beside this app's own files.
        val paper = Paper(
            id = "p1", citeKey = "smith2020", bibtex = "@article{smith2020, title={Old results}}",
            title = "Old results", authors = listOf("Smith"), highlights = emptyList(), notices = emptyList(),
        )
        // Kotlin delegation sends every FamilyFiles call except catalogues to own, so what publish
        // writes lands where own.read and the provider look for it.
        val files = object : FamilyFiles by own {
            override fun catalogues() =
                listOf(CatalogueFile("read", null) { Catalogue("read", Instant.EPOCH, listOf(paper)).encode() })
        }
        val platform = TestPlatform(Files.createTempDirectory("family").toFile(), files)
        val account = AccountModel(BradaniaApi(platform.client, base = platform.apiBase), platform.sessions) {}
        // The development server stands in for a paid plan, as the model's own rule allows.
        val bradania = BradaniaModel(platform, account, AppSettings(platform.prefs, "http://localhost:1" to "token"))
        val project = ProjectLibrary(platform.projectsRoot)
            .create("Paper", mapOf("main.tex" to "See \\cite{smith2020}.".toByteArray()), "main.tex")
        // References("read", "lib", "col") names the catalogue handed in above; the checks below
        // look for "col" in links-latex.json and for "read:personal:p1", built from catalogue read
        // and paper p1, in cited-latex.json.
        ProjectConfig.read(project.dir)!!.copy(references = ProjectConfig.References("read", "lib", "col")).save(project.dir)
        bradania.projects = { listOf(project) }
        // The real provider finds no sibling catalogue here, so the citation found after
        // publishing can only come from the overridden catalogues.
        assertTrue(own.catalogues().isEmpty())

        bradania.refresh()
        bradania.publish()

        assertTrue(own.read("links-latex.json")!!.contains("\"col\""))
        assertTrue(own.read("cited-latex.json")!!.contains("\"read:personal:p1\""))
        assertTrue(own.read("accepts-latex.json") != null)
        // Robolectric's shadow resolver records each notifyChange; comparing sets ignores order
        // and repeats but requires exactly these three URIs and no other.
        val notified = shadowOf(context.contentResolver).notifiedUris.map { it.uri.toString() }.toSet()
        assertEquals(listOf("links", "cited", "accepts").map { "content://com.bradania.latex.family/latex/$it" }.toSet(), notified)
        // The manifest's provider serves them, to family apps only: this test's caller is none.
        val refused = assertThrows(SecurityException::class.java) {
            context.contentResolver.openInputStream(Uri.parse("content://com.bradania.latex.family/latex/cited"))
        }
        assertEquals("Not a family app", refused.message)
    }
}
