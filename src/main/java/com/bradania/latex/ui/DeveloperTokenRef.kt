package com.bradania.latex.ui

/**
 * Bound to one AppSettings; the name and signature strings must match changeDevToken.
 */
private class DeveloperTokenRef(receiver: AppSettings) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AppSettings::class.java, "changeDevToken", "changeDevToken(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(v: String) = (receiver as AppSettings).changeDevToken(v)
}
