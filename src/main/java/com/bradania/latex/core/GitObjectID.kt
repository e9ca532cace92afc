/*
 * Wraps an object's hex name; printing it yields only that hex string.
 */
package com.bradania.latex.core

data class GitObjectID(val hex: String) {
    override fun toString() = hex
}
