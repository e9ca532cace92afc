package com.bradania.latex.core

/** Which other editions of the family this device holds. */
object BradaniaSigns {
    /** The ids of the other editions whose Android package [installed] reports, sorted. */
    fun androidApps(installed: (String) -> Boolean): List<String> =
        OTHER_EDITIONS.filter { installed(it.androidPackage) }.map { it.id }.sorted()
}
