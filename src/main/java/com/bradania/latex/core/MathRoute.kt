package com.bradania.latex.core

/** How a formula of one kind is read: which engines to try, or why none may. */
sealed class MathRoute {
    /** Reading formulas is part of a paid plan. */
    data object NeedsPro : MathRoute()

    /** No engine can read this kind here. */
    data object NoEngine : MathRoute()

    /** The engines to try, the preferred one first. */
    data class Engines(val engines: List<MathEngine>) : MathRoute()

    /** What the account and this device offer. */
    data class Available(
        val cloud: Boolean,
        val premium: Boolean,
        val computer: Boolean,
        val ownKey: Boolean,
        val declaredInMainland: Boolean,
        val onDevice: Boolean,
    )

    companion object {
        /**
         * The route for [kind]: the on-device model reads pictures only, a paired computer and an
         * own key read both, Mathpix only while it is switched on, for premium, outside the
         * mainland. The engine the AI routing prefers ([engine]) comes first.
         */
        fun choose(kind: MathInput.Kind, engine: AIEngine, available: Available): MathRoute {
            if (!available.cloud) return NeedsPro
            val engines = buildList {
                if (available.onDevice && kind == MathInput.Kind.IMAGE) add(MathEngine.DEVICE)
                if (available.computer) add(MathEngine.COMPUTER)
                if (available.ownKey) add(MathEngine.OWN_KEY)
                if (MathpixHook.ENABLED && available.premium && !available.declaredInMainland) add(MathEngine.MATHPIX)
            }
            val preferred = when (engine) {
                AIEngine.THIS_DEVICE -> MathEngine.DEVICE
                AIEngine.OWN_COMPUTER -> MathEngine.COMPUTER
                AIEngine.OWN_KEY -> MathEngine.OWN_KEY
            }
            return if (engines.isEmpty()) NoEngine else Engines(engines.sortedBy { it != preferred })
        }
    }
}
