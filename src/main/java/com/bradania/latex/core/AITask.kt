package com.bradania.latex.core

/**
 * What an AI request asks for.
 */
enum class AITask {
    FIX,
    MATH,
    ;

    /** Whether the task is generative; only [FIX] is. */
    val generative: Boolean
        get() =
            when (this) {
                // The exhaustive when makes each new task state whether it is generative.
                FIX -> true
                MATH -> false
            }
}
