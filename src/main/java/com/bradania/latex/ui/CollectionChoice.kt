package com.bradania.latex.ui

import com.bradania.family.Catalogue

/** A collection the reader picked, with the edition and library it belongs to. */
class CollectionChoice(val edition: String, val library: String, val collection: Catalogue.Collection,
  val depth: Int, val papers: Int)
