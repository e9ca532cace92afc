/*
 * Holds the LaTeX completion data: a list of commands parsed from a text table, and a hand-written
 * list of environments. Each entry builds a Snippet on demand, split into the text before the
 * cursor and the text after it. Commands put the cursor inside their first empty brace pair.
 * Environments put it at the cursor marker, or at the end of the indented body when neither header
 * nor body has one. Both lists are built once, when the object is first used.
 */
package com.bradania.latex.core

/**
 * LaTeX command and environment data for completion.
 *
 * The command table is a compact list of `name arguments [= glyph]` lines, expanded
 * into the command catalog.
 */
object LaTeXCatalog {

  /** A LaTeX command: its name, remaining arguments, and optional unicode glyph. */
  data class Command(val name: String, val arguments: String, val glyph: String? = null) {
    /** The snippet inserted on completion, with the cursor placed at the first empty `{}`. */
    val snippet: Snippet
      get() {
        // This is a raw string, so the backslash is literal: frac with arguments {}{} yields
        // \frac{}{}.
        val full = """\${name}${arguments}"""
        // Searches the whole text, so for includegraphics the optional [width=...] block is passed
        // over and the cursor lands in the trailing {}.
        val index = full.indexOf("{}")
        // A command with no empty pair, such as item or sum, puts all of its text before the
        // cursor.
        return if (index >= 0) {
          // Cursor goes one past the opening brace: for \frac{}{} the index is 5 and the cursor 6,
          // giving \frac{ before and }{} after.
          val cursor = index + 1
          Snippet(full.substring(0, cursor), full.substring(cursor))
        } else Snippet(full)
      }
  }

  /** A LaTeX environment with optional argument block and body scaffold. */
  data class Environment(val name: String, val header: String = "", val body: String = "") {
    /** The snippet inserted after `\begin{`, split at the cursor marker (or after the body if none). */
    val snippet: Snippet
      get() {
        // Starts without \begin{ because the snippet is inserted after it, so the name's closing
        // brace comes first.
        val template = StringBuilder("""$name}$header""")
        // Every body line gets a two-space indent; an empty body still leaves one indented blank
        // line.
        template.append('\n').append("  ").append(body.replace("\n", "\n  "))
        // Example: equation has no marker, so the template becomes equation}, a newline, two
        // spaces, the marker, a newline and \end{equation}.
        if (!header.contains(CURSOR) && !body.contains(CURSOR)) template.append(CURSOR)
        template.append('\n').append("""\end{$name}""")
        val parts = template.toString().split(CURSOR)
        // Text after the first marker is joined back without markers, so any later markers are
        // dropped; for equation this gives equation} plus the indent before the cursor, and the
        // newline with \end{equation} after it.
        return Snippet(parts[0], parts.drop(1).joinToString(""))
      }

    /**
     * The same caret character written into the environment templates below.
     */
    companion object { const val CURSOR = "\u2038" }
  }

  // `name arguments [= glyph]`
  val commands: List<Command> = """
section {}
subsection {}
subsubsection {}
begin {}
end {}
label {}
ref {}
eqref {}
cite {}
citep {}
citet {}
emph {}
textbf {}
textit {}
texttt {}
item
frac {}{}
includegraphics [width=0.8\linewidth]{}
caption {}
usepackage {}
documentclass {}
chapter {}
paragraph {}
part {}
autoref {}
cref {}
Cref {}
pageref {}
footnote {}
input {}
include {}
centering
maketitle
tableofcontents
title {}
author {}
date {}
today
textsc {}
textsf {}
textrm {}
underline {}
url {}
href {}{}
noindent
newline
newpage
clearpage
hline
toprule
midrule
bottomrule
cline {}
multicolumn {}{}{}
multirow {}{}{}
vspace {}
hspace {}
quad
qquad
small
footnotesize
large
Large
textwidth
linewidth
newcommand {}{}
renewcommand {}{}
DeclareMathOperator {}{}
appendix
bibliography {}
bibliographystyle {}
addbibresource {}
printbibliography
citeauthor {}
citeyear {}
parencite {}
textcite {}
autocite {}
footcite {}
nocite {}
thanks {}
and
frametitle {}
pause
alert {}
sqrt {}
dfrac {}{}
tfrac {}{}
binom {}{}
sum = ∑
prod = ∏
int = ∫
iint = ∬
oint = ∮
lim
sup
inf
max
min
log
ln
exp
sin
cos
tan
det
partial = ∂
nabla = ∇
infty = ∞
cdot = ·
cdots = ⋯
ldots = …
dots = …
vdots = ⋮
ddots = ⋱
times = ×
div = ÷
pm = ±
mp = ∓
leq = ≤
geq = ≥
neq = ≠
approx = ≈
equiv = ≡
sim = ∼
simeq = ≃
cong = ≅
propto = ∝
ll = ≪
gg = ≫
in = ∈
notin = ∉
subset = ⊂
subseteq = ⊆
supset = ⊃
supseteq = ⊇
cup = ∪
cap = ∩
setminus = ∖
emptyset = ∅
forall = ∀
exists = ∃
neg = ¬
land = ∧
lor = ∨
to = →
rightarrow = →
leftarrow = ←
Rightarrow = ⇒
Leftarrow = ⇐
Leftrightarrow = ⇔
iff = ⟺
implies = ⟹
mapsto = ↦
mid = ∣
perp = ⊥
parallel = ∥
circ = ∘
oplus = ⊕
otimes = ⊗
prime = ′
ell = ℓ
hbar = ℏ
langle = ⟨
rangle = ⟩
lfloor = ⌊
rfloor = ⌋
lceil = ⌈
rceil = ⌉
left
right
mathbb {}
mathcal {}
mathbf {}
mathrm {}
mathit {}
mathsf {}
mathfrak {}
boldsymbol {}
operatorname {}
text {}
hat {}
bar {}
tilde {}
vec {}
dot {}
ddot {}
overline {}
widehat {}
widetilde {}
overbrace {}
underbrace {}
pmod {}
alpha = α
beta = β
gamma = γ
delta = δ
epsilon = ϵ
varepsilon = ε
zeta = ζ
eta = η
theta = θ
vartheta = ϑ
iota = ι
kappa = κ
lambda = λ
mu = μ
nu = ν
xi = ξ
pi = π
rho = ρ
sigma = σ
tau = τ
upsilon = υ
phi = ϕ
varphi = φ
chi = χ
psi = ψ
omega = ω
Gamma = Γ
Delta = Δ
Theta = Θ
Lambda = Λ
Xi = Ξ
Pi = Π
Sigma = Σ
Upsilon = Υ
Phi = Φ
Psi = Ψ
Omega = Ω
""".trimIndent().lines()
    .filter { it.isNotBlank() }
    .map { line ->
      val pair = line.split(" = ")
      // The text before the first " = " is the declaration; lines without " = " get a null glyph
      // through getOrNull.
      val decl = pair[0].trim()
      // The name ends at the first space, '[' or '{'; -1 marks a bare name such as item.
      val cut = decl.indexOfFirst { it == ' ' || it == '[' || it == '{' }
      val name = if (cut < 0) decl else decl.substring(0, cut)
      // Arguments are the rest after the name, trimmed: includegraphics [width=0.8\linewidth]{}
      // gives arguments [width=0.8\linewidth]{}, while sum = ∑ gives empty arguments and glyph ∑.
      Command(name, decl.substring(name.length).trim(), pair.getOrNull(1))
    }

  /**
   * Entries with a marker in the header (frame, block) or in the body put the cursor there; the
   * rest put it at the end of the body. In ordinary-string headers, a double backslash yields a
   * single one.
   */
  val environments: List<Environment> = listOf(
    Environment("itemize", body = """\item """),
    Environment("enumerate", body = """\item """),
    Environment("figure", "[htbp]", """\centering
\includegraphics[width=0.8\linewidth]{‸}
\caption{}
\label{fig:}"""),
    Environment("table", "[htbp]", """\centering
\caption{‸}
\label{tab:}
\begin{tabular}{ll}
  
\end{tabular}"""),
    Environment("equation"),
    Environment("align"),
    Environment("tabular", "{ll}"),
    Environment("description", body = """\item[‸] """),
    Environment("equation*"),
    Environment("align*"),
    Environment("gather"),
    Environment("gather*"),
    Environment("multline"),
    Environment("split"),
    Environment("cases"),
    Environment("pmatrix"),
    Environment("bmatrix"),
    Environment("vmatrix"),
    Environment("matrix"),
    Environment("array", "{cc}"),
    Environment("abstract"),
    Environment("theorem"),
    Environment("lemma"),
    Environment("proposition"),
    Environment("corollary"),
    Environment("definition"),
    Environment("remark"),
    Environment("example"),
    Environment("proof"),
    Environment("figure*", "[t]", """\centering
\includegraphics[width=\linewidth]{‸}
\caption{}
\label{fig:}"""),
    Environment("table*", "[t]", """\centering
\caption{‸}
\label{tab:}
\begin{tabular}{ll}
  
\end{tabular}"""),
    Environment("subfigure", "{0.48\\linewidth}", """\centering
\includegraphics[width=\linewidth]{‸}
\caption{}"""),
    Environment("quote"),
    Environment("quotation"),
    Environment("center"),
    Environment("flushleft"),
    Environment("flushright"),
    Environment("minipage", "{0.48\\linewidth}"),
    Environment("verbatim"),
    Environment("lstlisting"),
    Environment("frame", "{‸}"),
    Environment("columns", body = """\begin{column}{0.5\textwidth}
  ‸
\end{column}"""),
    Environment("block", "{‸}"),
    Environment("tikzpicture"),
    Environment("thebibliography", "{99}", """\bibitem{‸}"""),
    Environment("document"),
  )
}
