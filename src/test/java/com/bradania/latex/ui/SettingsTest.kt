/*
 * Checks that AppSettings keeps its changes in Prefs, where a new AppSettings over the same prefs
 * reads them back. It also checks that its history limits, once handed to a HistoryStore, drive
 * pruning by age.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.Appearance
import com.bradania.latex.core.HistoryStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SettingsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun changedSettingsAreReadBackByANewAppSettings() {
        val prefs = TestPlatform(tmp.root).prefs
        AppSettings(prefs).apply {
            changeAppearance(Appearance.DARK)
            changeHistoryDays(7)
            changeHistoryMegabytes(100)
        }
        val again = AppSettings(prefs)
        assertEquals(Appearance.DARK, again.appearance)
        // Megabytes become bytes: 100 shl 20 = 104,857,600.
        assertEquals(HistoryStore.Limits(7, 100L shl 20), again.historyLimits)
    }

    @Test fun shorterHistoryLimitsPruneVersionsPastTheirAge() {
        val settings = AppSettings(TestPlatform(tmp.root).prefs)
        val store = HistoryStore(tmp.newFolder("history"), limits = settings.historyLimits)
        // Times are in seconds: a day is 86,400, and now is day 1,000.
        val day = 86_400L
        val now = 1_000 * day
        store.record("p1", "main.tex", "old".toByteArray(), HistoryStore.Reason.SAVE, now = now - 10 * day)
        store.record("p1", "main.tex", "new".toByteArray(), HistoryStore.Reason.SAVE, now = now - day)
        store.prune(now)
        // Both versions, 10 days and 1 day old, survive the limits in place before the change.
        assertEquals(2, store.versions("p1", "main.tex").size)

        settings.changeHistoryDays(7)
        // The store is given the new limits by assignment before the second prune. With 7 days,
        // only the 1-day-old new version is kept.
        store.limits = settings.historyLimits
        store.prune(now)
        assertEquals(listOf("new"), store.versions("p1", "main.tex").map { String(store.contents(it.sha256)) })
    }
}
