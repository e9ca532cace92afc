package com.bradania.latex.core

/**
 * One entry of a file's structure, as the outline shows it.
 */
data class OutlineItem(
	val kind: Kind,
	val title: String,
	val label: String?,
	val file: String,
	val line: Int,
	val offset: Int,
	val depth: Int = 0)
{
	/**
	 * Headings carry their sectioning command and level; the other kinds have
	 * no command.
	 */
	enum class Kind(val command: String?, val level: Int)
	{
		/**
		 * Levels rise with depth from part at 0. Kinds without a command get -1, below every
		 * heading level.
		 */
		PART("part", 0),
		CHAPTER("chapter", 1),
		SECTION("section", 2),
		SUBSECTION("subsection", 3),
		SUBSUBSECTION("subsubsection", 4),
		PARAGRAPH("paragraph", 5),
		SUBPARAGRAPH("subparagraph", 6),
		FRAME(null, -1),
		FIGURE(null, -1),
		TABLE(null, -1),
		EQUATION(null, -1);

		val heading get() = command != null
	}
}
