package com.bradania.latex.android

import android.content.Context
import com.bradania.latex.ui.AppModel

/// Process-scoped holder for the AppModel, so it outlives Activity
/// recreation. AppModel is singleton within the process.
internal object Models {
    @Volatile
    private var modelRef: AppModel? = null

    fun get(
        context: Context,
        devOverride: Pair<String, String>?,
        checkUpdates: Boolean,
    ): AppModel {
        // Lock-free fast path; the synchronized recheck makes two racing first calls build only
        // one AppModel.
        modelRef?.let { return it }
        return synchronized(this) {
            modelRef ?: AppModel(
                platform = AndroidPlatform(context),
                devOverride = devOverride,
                checkUpdates = checkUpdates,
            ).also { modelRef = it }
        }
    }
}
