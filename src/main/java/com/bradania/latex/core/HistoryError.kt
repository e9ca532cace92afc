/*
 * Version history errors: Damaged, also thrown when no source returns contents without failing,
 * and LaterFormat.
 */
package com.bradania.latex.core

sealed class HistoryError(message: String) : Exception(message) {
    class Damaged : HistoryError("the stored contents are not what their name says")
    class LaterFormat : HistoryError("the version history was written by a later version of the app")
}
