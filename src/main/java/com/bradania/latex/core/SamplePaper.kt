package com.bradania.latex.core

/**
 * The starter project: a small multi-file paper that shows `\input` with one section in its own
 * file, and a bibliography.
 *
 * The text sits under `sample-paper/<language>/`. A language folder is used only when every one of
 * its files can be read; otherwise the English folder is tried, and when that cannot be read either
 * the paper built into the app is used instead.
 *
 * The loader is passed in as a function; [classpath] builds one that reads resources.
 */
object SamplePaper {

    const val ROOT = "sample-paper"
    const val MAIN = "main.tex"
    private const val METHOD = "sections/method.tex"
    private const val BIB = "refs.bib"

    /** Every file the sample consists of, main document first. */
    val FILES = listOf(MAIN, METHOD, BIB)

    /** The English folder, used when a language's folder cannot be read in full. */
    val FALLBACK = AppLanguage.EN.id

    /**
     * One language's copy of the sample.
     *
     * @property folder the folder under [ROOT] it was read from, or null for the built-in copy.
     */
    class Sample(val folder: String?, val files: Map<String, ByteArray>)

    /** The folder a language's sample is stored in; Kannada and Telugu use the English one. */
    fun folder(language: AppLanguage): String = when (language) {
        /**
         * These languages have no folder of their own and share the English one.
         */
        AppLanguage.KN, AppLanguage.TE -> AppLanguage.EN.id
        else -> language.id
    }

    /**
     * The whole sample from the chosen language's folder, or from English when that folder is
     * missing a file or has an empty main document; the built-in copy when neither can be used.
     */
    fun load(language: AppLanguage, read: (String) -> ByteArray?): Sample {
        // distinct() reads the English folder only once when the language already maps to it, as
        // with EN, KN and TE.
        for (found in listOf(folder(language), FALLBACK).distinct()) {
            // A failed or missing read is recorded as null, and any null rules out the whole folder.
            val files = FILES.associateWith { name ->
                runCatching { read("$ROOT/$found/$name") }.getOrNull()
            }
            // One unreadable file rules out the whole folder, so a sample never mixes files from
            // two languages.
            if (files.values.any { it == null }) continue
            // No value can be null once the check above has passed.
            val whole = files.mapValues { it.value!! }
            // An empty main document rejects the folder as well. The other files may be empty.
            if (whole[MAIN]?.isNotEmpty() == true) return Sample(found, whole)
        }
        // Reached only when no folder gave every file plus a non-empty main document.
        return BUILT_IN
    }

    /** A reader that loads each path, after [prefix], from [loader]'s resources. */
    fun classpath(loader: ClassLoader, prefix: String = ""): (String) -> ByteArray? = { path ->
        loader.getResourceAsStream(prefix + path)?.use { it.readBytes() }
    }

    /**
     * Raw string: backslashes stay literal, and a dollar sign is written as the template ${ '$' }.
     */
    val BUILT_IN_MAIN = """\documentclass{article}
\usepackage{amsmath}
\usepackage{hyperref}
\title{A Sample Paper}
\author{Bradania for LaTeX}
\begin{document}
\maketitle

\section{Introduction}
Edit this text and press Compile. Tap the PDF to jump back to the line that made it.

\input{sections/method}

\section{Results}
The energy is ${ '$' }E = mc^2${ '$' }, and
\begin{equation}
  \int_0^1 x^2 \, dx = \frac{1}{3}.
\end{equation}
See~\cite{knuth1984}.

\bibliographystyle{plain}
\bibliography{refs}
\end{document}

"""

    val BUILT_IN_METHOD = """\section{Method}
This section lives in its own file, \texttt{sections/method.tex}.

"""

    val BUILT_IN_BIB = """@book{knuth1984,
  author    = {Donald E. Knuth},
  title     = {The {\TeX}book},
  publisher = {Addison-Wesley},
  year      = {1984}
}

"""

    /** Used when the bundled files cannot be read. */
    val BUILT_IN: Sample = Sample(
        folder = null,
        files = mapOf(
            MAIN to BUILT_IN_MAIN.toByteArray(),
            METHOD to BUILT_IN_METHOD.toByteArray(),
            BIB to BUILT_IN_BIB.toByteArray(),
        ),
    )
}
