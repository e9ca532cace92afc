package com.bradania.latex.ui

import com.bradania.latex.core.AppLanguage

/**
 * Bound to AppModel, not AppSettings; the signature must name the AppLanguage parameter.
 */
private class GeneralLanguageRef(receiver: AppModel) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AppModel::class.java, "changeLanguage", "changeLanguage(Lcom/bradania/latex/core/AppLanguage;)V", 0), Function1<AppLanguage?, Unit> {
    /**
     * A null language passes through unchanged to changeLanguage.
     */
    override fun invoke(l: AppLanguage?) = (receiver as AppModel).changeLanguage(l)
}
