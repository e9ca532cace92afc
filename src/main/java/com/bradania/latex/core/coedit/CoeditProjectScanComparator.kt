package com.bradania.latex.core.coedit

/** Compares two [Map.Entry]s by their keys. */
internal class CoeditProjectScanComparator : Comparator<Map.Entry<String, *>> {
    /**
     * Keys compare in natural String order, by UTF-16 code unit.
     */
    override fun compare(
        a: Map.Entry<String, *>,
        b: Map.Entry<String, *>,
    ): Int = compareValues(a.key, b.key)
}
