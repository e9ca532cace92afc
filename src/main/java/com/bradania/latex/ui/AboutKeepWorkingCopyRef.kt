package com.bradania.latex.ui

/**
 * Bound to one AppSettings; the name and signature strings must match changeKeepWorkingCopy.
 */
private class AboutKeepWorkingCopyRef(receiver: AppSettings) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AppSettings::class.java, "changeKeepWorkingCopy", "changeKeepWorkingCopy(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) = (receiver as AppSettings).changeKeepWorkingCopy(on)
}
