package com.bradania.latex.ui

/** The open-source licences of the libraries used for coediting; titles without a readable licence file are left out. */
fun coeditLicences(): List<Licence> = listOf(
    "Automerge for Java 0.0.9 (MIT)" to listOf("licences/automerge.txt"),
    "OkHttp 4.12.0, Okio (Apache-2.0)" to listOf("licences/apache-2.0.txt"),
).mapNotNull { (title, files) -> Licence.of(title, files, Licence::classPath) }
