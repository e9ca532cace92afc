package com.bradania.latex.core

import java.io.IOException
import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.storage.file.FileBasedConfig
import org.eclipse.jgit.util.FS
import org.eclipse.jgit.util.SystemReader

/**
 * Makes the user, system and JGit configuration anywhere in the process
 * answer with an empty, read-only config, so only the repository's own
 * configuration counts.
 */
internal object OwnConfigOnly
{
	@Volatile
	private var installed = false

	@Synchronized
	fun install()
	{
		// Runs only once; a second run would wrap the already wrapped reader again.
		if (installed) return
		installed = true

		// Calls other than the three opened configs still go to the previous reader.
		val delegate = SystemReader.getInstance()
		SystemReader.setInstance(object : SystemReader.Delegate(delegate)
		{
			override fun openUserConfig(parent: Config, fs: FS) = empty(parent, fs)
			override fun openSystemConfig(parent: Config, fs: FS) = empty(parent, fs)
			override fun openJGitConfig(parent: Config?, fs: FS) = empty(parent ?: Config(), fs)
		})
	}

	// With no file behind it, load does nothing and the config stays empty. Never outdated, so it
	// is never reloaded; saving throws.
	private fun empty(parent: Config, fs: FS): FileBasedConfig =
		object : FileBasedConfig(parent, null, fs)
		{
			override fun load()
			{
			}

			override fun isOutdated() = false

			override fun save() = throw IOException("read-only")

			// JGit names the config when a save fails, on a thread of its own; with no file the
			// default would throw there.
			override fun toString() = "read-only config"
		}
}
