/*
 * Keeps find-and-replace input, options and results as Compose state over a shared ProjectSession.
 * Each option change reruns search, which debounces, scans session texts on Dispatchers.Default
 * and reports bad patterns through invalid. Replace actions edit files via session.change, then
 * rerun search at once.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.ProjectSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 查找替换的状态与动作。底下的 [session] 是共享的，它只管自己的输入和结果。
 */
class SearchModel(
    private val session: ProjectSession,
    private val scope: CoroutineScope,
) {
    var query by mutableStateOf(""); private set
    var replacement by mutableStateOf("")
    var regex by mutableStateOf(false); private set
    var caseSensitive by mutableStateOf(false); private set
    var wholeWord by mutableStateOf(false); private set

    var results by mutableStateOf<ProjectSearch.Results?>(null); private set
    /** 正则写错了时给出原因，而不是当成"没有结果"默默带过。 */
    var invalid by mutableStateOf<String?>(null); private set
    /** 上一次替换全部改了多少处。null = 自上次搜索以来没替换过。 */
    var replaced by mutableStateOf<Int?>(null); private set

    private var job: Job? = null

    val options get() = ProjectSearch.Options(query, regex, caseSensitive, wholeWord)

    // 每个开关都触发一次新搜索。
    fun changeQuery(v: String) { query = v; search() }
    fun changeRegex(v: Boolean) { regex = v; search() }
    fun changeCase(v: Boolean) { caseSensitive = v; search() }
    fun changeWholeWord(v: Boolean) { wholeWord = v; search() }

    /** [wait] 是防抖延迟；新的调用会取消上一次还没完成的搜索。 */
    fun search(wait: Long = 250) {
        // Cancelling first means only the newest launch can write results or invalid.
        job?.cancel()
        replaced = null
        val opts = options
        // An empty query clears the output without launching, and the cancelled job cannot refill
        // it.
        if (opts.query.isEmpty()) { results = null; invalid = null; return }
        val files = session.files
        job = scope.launch {
            try {
                delay(wait)
                results = withContext(Dispatchers.Default) {
                    // Files whose text is null are skipped.
                    ProjectSearch.findAll(files.mapNotNull { f -> session.text(f)?.let { f to it } }, opts)
                }
                invalid = null
            } catch (e: ProjectSearch.InvalidPattern) {
                results = null
                invalid = e.message
            }
        }
    }

    /** 只换这一处。 */
    fun replace(match: ProjectSearch.Match) {
        val opts = options
        session.change(match.file) { ProjectSearch.replaceOne(it, match, opts, replacement) }
        // Rerunning with no delay refreshes match positions that the edit may have shifted.
        search(wait = 0)
    }

    fun replaceAll() {
        val opts = options
        var total = 0
        // Because of distinct, each file is changed once; with no results nothing is replaced and
        // total stays 0.
        results?.matches?.map { it.file }?.distinct()?.forEach { file ->
            session.change(file) {
                val (text, n) = ProjectSearch.replaceAll(it, opts, replacement)
                total += n
                text
            }
        }
        search(wait = 0)
        // This is set after search(), because search resets replaced to null; for example, 3 hits
        // in one file and 2 in another give 5.
        replaced = total
    }
}
