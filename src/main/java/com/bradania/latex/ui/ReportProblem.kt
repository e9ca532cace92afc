package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.Texts

/** Turns a failure into the problem line: `SignInRequired` gets the sign-in text;
 *  anything else gets the generic text with the message, or the exception's class
 *  name when there is no message. */
internal fun reportProblem(e: Exception, texts: Texts, problem: MutableState<String?>) {
    // The class name is the fallback so an exception without a message still gives text, though
    // anonymous classes have an empty simple name.
    problem.value = when (e) {
        is SignInRequired -> texts.signInToCompile
        else -> texts.somethingWrong(e.message ?: e.javaClass.simpleName)
    }
}
