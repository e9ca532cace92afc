package com.bradania.latex.ui

/**
 * Bound to one AppSettings; the name and signature strings must match changeDarkPdfPages.
 */
private class GeneralDarkPdfRef(receiver: AppSettings) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AppSettings::class.java, "changeDarkPdfPages", "changeDarkPdfPages(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) = (receiver as AppSettings).changeDarkPdfPages(on)
}
