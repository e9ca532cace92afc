package com.bradania.latex.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class LicencesTest {
    /** A listed licence whose text isn't bundled drops out of the list, so a missing file shows as a shorter list. */
    @Test
    fun everyListedLicenceTextIsOnTheClassPath() {
        assertEquals(3, gitLicences().size)
        assertEquals(2, coeditLicences().size)
        assertEquals(true, gitLicences()[0].text.startsWith("Eclipse Distribution License"))
    }
}
