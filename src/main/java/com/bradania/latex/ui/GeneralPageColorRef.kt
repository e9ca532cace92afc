package com.bradania.latex.ui

import com.bradania.latex.core.PageColor

/**
 * Bound to one AppSettings; the signature string must name the PageColor parameter exactly.
 */
private class GeneralPageColorRef(receiver: AppSettings) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AppSettings::class.java, "changePageColor", "changePageColor(Lcom/bradania/latex/core/PageColor;)V", 0), Function1<PageColor, Unit> {
    override fun invoke(p: PageColor) = (receiver as AppSettings).changePageColor(p)
}
