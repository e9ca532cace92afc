/*
 * Reads the sample paper and the project templates from the app's assets as Robolectric serves
 * them, and checks that their files are consistent with one another.
 */
package com.bradania.latex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sample paper and the templates reach the app through its assets, as Platform.bundled reads them. */
@RunWith(RobolectricTestRunner::class)
class BundledFilesTest {
    /**
     * Stands in for the platform's bundled reader: any path that fails to open yields null instead
     * of throwing.
     */
    private val bundled: (String) -> ByteArray? = { path ->
        runCatching { RuntimeEnvironment.getApplication().assets.open(path).use { it.readBytes() } }.getOrNull()
    }

    @Test
    fun samplePaperLoadsFromItsFolderAndCitesItsEntry() {
        // Asked for KN, the sample is expected to come from the en folder.
        val sample = SamplePaper.load(AppLanguage.KN, bundled)
        assertEquals("en", sample.folder)
        val main = sample.files.getValue(SamplePaper.MAIN).decodeToString()
        assertTrue(main.contains("\\input{sections/method}") && main.contains("\\bibliography{refs}"))
        // Takes the first key cited in main.tex and requires refs.bib to open an entry with it,
        // written as {key,.
        val key = Regex("""\\cite\{([^}]+)}""").find(main)!!.groupValues[1]
        assertTrue(sample.files.getValue("refs.bib").decodeToString().contains("{$key,"))
    }

    @Test
    fun templatesListTheirFilesAndEachFileIsBundled() {
        val templates = ProjectTemplates.load(bundled)
        assertEquals(listOf("article", "report"), templates.map { it.id })
        for (template in templates) {
            // The files loaded for a template must match its list exactly: none missing and none
            // extra.
            assertEquals(template.files.toSet(), ProjectTemplates.files(template, bundled).keys)
            assertTrue(template.main in template.files)
        }
        // For German, pick is expected to choose Article from the first template's names.
        assertEquals("Article", ProjectTemplates.pick(templates[0].names, AppLanguage.DE))
    }
}
