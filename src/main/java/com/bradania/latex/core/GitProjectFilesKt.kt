@file:JvmName("GitProjectFilesKt")

package com.bradania.latex.core

fun ProjectConfig.Companion.adopting(carried: ProjectConfig?) = ProjectConfig(
    projectID = "${randomName()}",
    main = carried?.main,
    compiler = carried?.compiler,
    historyToken = randomName())
