package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitBackend
import com.bradania.latex.core.JGitBackend
import com.bradania.latex.core.SecretStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The saved Git servers.
 *
 * A non-secret record lives in the key-value store; the token is kept in the
 * secret store under a name the record recalls (see [GitAccount.secretName]).
 * Nothing secret lands in the preferences file.
 */
class GitAccountsModel(private val prefs: Prefs, private val secrets: SecretStore) {
    /**
     * The record list is read once, when the model is made. After that, every change goes through
     * store(), which keeps this state and the preference in step.
     */
    private val accountsState = mutableStateOf(GitAccount.decode(prefs.string("git.accounts")))

    val accounts: List<GitAccount> by accountsState

    /** The saved accounts for [server]. */
    fun accountsFor(server: String): List<GitAccount> =
        accounts.filter { it.server == server.lowercase() }

    /** Store or update [account], keeping [token] away from the preferences. */
    fun save(account: GitAccount, token: String) {
        // The secret is written before the record, so a record only becomes visible once its token
        // has been handed to the secret store.
        secrets.put(account.secretName, token)
        // Dropping the old entry with the same id and then appending turns a save into a replace,
        // and moves that account to the end of the list.
        store(accounts.filter { it.id != account.id } + account)
    }

    /** Forget [account] and its stored secret. */
    fun remove(account: GitAccount) {
        secrets.remove(account.secretName)
        store(accounts.filter { it.id != account.id })
    }

    /** The credentials for [account], or `null` if no secret is stored for it. */
    suspend fun auth(account: GitAccount): GitAuth? =
        withContext(Dispatchers.IO) { secrets.get(account.secretName)?.let(account::auth) }

    private fun store(list: List<GitAccount>) {
        accountsState.value = list
        prefs.putString("git.accounts", GitAccount.encode(list))
    }

    companion object {
        /**
         * Created on first use and shared across all model instances.
         */
        val backend: GitBackend by lazy { JGitBackend() }
    }
}
