/*
 * Carries only an optional onBack callback that may be null.
 */
package com.bradania.latex.ui

class SettingsInline(val onBack: (() -> Unit)?)
