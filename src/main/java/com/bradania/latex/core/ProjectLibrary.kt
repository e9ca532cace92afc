package com.bradania.latex.core

import java.io.File
import java.io.IOException
import kotlin.io.deleteRecursively
import kotlin.io.resolve
import kotlin.io.walkTopDown
import kotlin.io.writeBytes

/**
 * All projects live as folders under one root directory.
 */
class ProjectLibrary(val root: File) {
    init { root.mkdirs() }

    /** Newest-edited first, one entry per path. */
    fun projects(extra: List<File> = emptyList()): List<Project> {
        val fromRoot = root.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }?.toList().orEmpty()
        return (fromRoot + extra.filter(File::isDirectory))
            .distinctBy { it.canonicalPath }
            .sortedByDescending { lastModified(it) }
            .map { Project(it) }
    }

    /** Newest file inside the folder, or the folder's own time when it holds no files. */
    private fun lastModified(project: File): Long =
        project.walkTopDown().maxDepth(2).filter(File::isFile).map(File::lastModified).maxOrNull()
            ?: project.lastModified()

    /** First free folder name under the root. */
    internal fun freshFolder(base: String): File {
        var name = base
        var n = 2
        // Tries "Paper", then "Paper 2", "Paper 3", and so on.
        while (root.resolve(name).exists()) { name = "$base $n"; n++ }
        return root.resolve(name)
    }

    /** A copy of a sample paper in a fresh folder; existing projects are never touched. */
    fun createSample(name: String = Texts.EN.sampleName, sample: SamplePaper.Sample = SamplePaper.BUILT_IN): Project =
        create(name, sample.files, "main.tex")

    fun create(name: String, files: Map<String, ByteArray>, main: String?): Project {
        // Slashes become dashes so the name cannot create nested folders.
        val folderName = name.trim().replace('/', '-').replace('\\', '-').ifBlank { "Project" }
        val dir = freshFolder(folderName)
        for ((path, bytes) in files) {
            val target = dir.resolve(path)
            // Appending the separator means an entry must resolve strictly inside dir, so "../x"
            // or a sibling such as "Paper 2" next to "Paper" fails with UnsafePath.
            require(target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { throw ZipIO.UnsafePath(path) }
            target.parentFile.mkdirs(); target.writeBytes(bytes)
        }
        // Record the entry file in the project's config.
        dir.mkdirs()
        ProjectConfig.load(dir).copy(main = main).save(dir)
        return Project(dir)
    }

    @Throws(ZipIO.TooLarge::class, ZipIO.UnsafePath::class, IOException::class)
    fun importZip(name: String, data: ByteArray): Project {
        // A single top folder shared by every entry is stripped, so its contents become the project root.
        val entries = ZipIO.read(data)
        val tops = entries.map { it.path.substringBefore('/') }.toSet()
        // Strips only when every entry has a slash and they share one top folder, e.g.
        // "paper/main.tex" and "paper/fig/a.png" strip "paper/", while one root-level file keeps
        // all paths as-is.
        val strip = if (tops.size == 1 && entries.all { '/' in it.path }) "${tops.first()}/" else ""
        val folderName = name.removeSuffix(".zip").replace('/', '-').replace('\\', '-').ifBlank { "Project" }
        val dir = freshFolder(folderName)
        for (e in entries) {
            val path = e.path.removePrefix(strip)
            // Skip the stripped folder itself and macOS archive metadata.
            if (path.isEmpty() || path.startsWith("__MACOSX")) continue
            val target = dir.resolve(path)
            require(target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { throw ZipIO.UnsafePath(e.path) }
            target.parentFile.mkdirs(); target.writeBytes(e.data)
        }
        dir.mkdirs()
        return Project(dir)
    }

    /**
     * Deletes a project folder, but only one that lies inside the library root.
     */
    @Throws(IOException::class)
    fun delete(project: Project): Boolean {
        // Refuses the root itself and look-alike siblings such as "rootX", since the path must
        // continue past the root plus a separator.
        if (!project.dir.canonicalPath.startsWith(root.canonicalPath + File.separator)) return false
        return project.dir.deleteRecursively()
    }
}
