package com.bradania.latex.ui

/**
 * Bound to one AppSettings; the name and signature strings must match changeMathPreview.
 */
private class EditorMathPreviewRef(receiver: AppSettings) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AppSettings::class.java, "changeMathPreview", "changeMathPreview(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) = (receiver as AppSettings).changeMathPreview(on)
}
