package com.bradania.latex.ui

// Default content type of the lazy items: none for every item.
internal object CiteDialogDefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every row shares one null content type and reuse pool.
     */
    override fun invoke(it: Any?): Any? = null
}
