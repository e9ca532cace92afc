/*
 * Opens, clones or creates git repositories through JGit and wraps each in JGitRepository.
 * Construction installs OwnConfigOnly first, so any later call runs under that restriction. Clone
 * failures pass through gitError, which sorts them into GitError kinds.
 */
package com.bradania.latex.core

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * [GitBackend] on JGit.
 */
class JGitBackend : GitBackend {
    init {
        // Restrict JGit to the app's own configuration before any repository is touched.
        OwnConfigOnly.install()
    }

    /**
     * Only a folder holding a .git entry is opened; any other folder yields null instead of an
     * error.
     */
    override fun open(folder: File): GitRepository? =
        if (File(folder, ".git").exists()) {
            JGitRepository(
                FileRepositoryBuilder().setGitDir(File(folder, ".git")).setWorkTree(folder).setMustExist(true).build(),
            )
        } else {
            null
        }

    override fun clone(url: String, folder: File, auth: GitAuth?): GitRepository = try {
        Git.cloneRepository().setURI(url).setDirectory(folder).signedIn(auth).call().repository.let(::JGitRepository)
    } catch (e: GitError) {
        // A GitError is rethrown unchanged so gitError never re-sorts an already sorted failure.
        throw e
    } catch (e: Exception) {
        throw gitError(e)
    }

    override fun create(folder: File): GitRepository =
        Git.init().setDirectory(folder).setInitialBranch("master").call().repository.let(::JGitRepository)
}
