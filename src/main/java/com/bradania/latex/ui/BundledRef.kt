/*
 * Lets a Platform's bundled lookup be passed around as a plain function.
 */
package com.bradania.latex.ui

/** Reference to [Platform.bundled]. */
internal class BundledRef(private val receiver: Platform) : (String) -> ByteArray? {
    /**
     * Passes the name straight through, and any null from bundled comes back unchanged.
     */
    override fun invoke(name: String): ByteArray? = receiver.bundled(name)
}
