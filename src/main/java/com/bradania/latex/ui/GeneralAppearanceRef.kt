package com.bradania.latex.ui

import com.bradania.latex.core.Appearance

/**
 * Bound to one AppSettings; the signature string must name the Appearance parameter exactly.
 */
private class GeneralAppearanceRef(receiver: AppSettings) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AppSettings::class.java, "changeAppearance", "changeAppearance(Lcom/bradania/latex/core/Appearance;)V", 0), Function1<Appearance, Unit> {
    override fun invoke(a: Appearance) = (receiver as AppSettings).changeAppearance(a)
}
