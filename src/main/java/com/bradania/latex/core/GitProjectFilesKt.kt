/*
 * Makes a ProjectConfig with fresh random ids, keeping only carried main and compiler.
 */
@file:JvmName("GitProjectFilesKt")

package com.bradania.latex.core

fun ProjectConfig.Companion.adopting(carried: ProjectConfig?) = ProjectConfig(
    serverID = "p${randomName()}",
    main = carried?.main,
    compiler = carried?.compiler,
    localID = randomName())
