package com.bradania.latex.core

/**
 * [MathModelPin] is its folder's address and its manifest's digest.
 *
 * The manifest is checked against the digest shipped here, and the manifest in
 * turn lists each file with its size and digest.
 */
data class MathModelPin(val id: String, val runtime: String, val manifestSha256: String, val bytes: Long) {
    /** Where the model is fetched from. */
    val folderUrl: String get() = "$BASE$id/"

    companion object {
        /**
         * BASE ends with a slash and folderUrl adds the id and another, so file paths from the
         * manifest can be appended directly.
         */
        const val BASE: String = "https://downloads.example/latex/math/"

        /** The ONNX model the engine will run. */
        val ONNX: MathModelPin = MathModelPin(
            id = "texteller2-onnx-int8-1",
            runtime = "onnx",
            manifestSha256 = "1ad0f2e29b3d0b04230847078e6201fc589dc89a2b9d3e7d1c6df2b631d7eedb",
            bytes = 325_800_000L,
        )
    }
}
