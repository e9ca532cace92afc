package com.bradania.latex.core

import com.bradania.family.FamilyEdition

/** The other editions of the Bradania family. */
val OTHER_EDITIONS = listOf(FamilyEdition.ZOTERO, FamilyEdition.MENDELEY, FamilyEdition.READ)
