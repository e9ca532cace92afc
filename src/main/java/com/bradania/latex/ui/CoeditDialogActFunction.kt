package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

/**
 * Function object that hands each block to coeditDialogAct along with this dialog's scope and
 * busy, problem, texts and plans state, so callers pass only the block.
 */
class CoeditDialogActFunction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val texts: Texts,
    private val plans: MutableState<Boolean>,
) : (suspend () -> Unit) -> Unit {
    override fun invoke(block: suspend () -> Unit) {
        coeditDialogAct(scope, busy, problem, texts, plans, block)
    }
}
