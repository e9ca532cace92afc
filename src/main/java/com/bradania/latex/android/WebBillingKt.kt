@file:JvmName("WebBillingKt")

package com.bradania.latex.android

import android.content.Context
import android.os.Build

/**
 * The package that installed this process, when Android knows it.
 */
fun installer(context: Context): String? = runCatching {
    val pm = context.packageManager
    // From API 30 the install source info is used; earlier releases use the deprecated call. Any
    // exception gives null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        pm.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        pm.getInstallerPackageName(context.packageName)
    }
}.getOrNull()
