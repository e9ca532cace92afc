package com.bradania.latex.core.coedit

import com.bradania.latex.core.removeWithEmptyFolders
import com.bradania.latex.core.writeWhole
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.LinkedHashMap

/**
 * Scans the working folder and carries changes out as file operations.
 *
 * Symlinks are not followed, so content outside the folder is never read.
 */
object CoeditFolder {
    /** A scanned file: its role and contents. */
    class Item(val role: CoeditPaths.Role, val data: ByteArray)

    /** Regular files only, keyed by the relative path. Hidden entries and unreadable files are left out. */
    fun scan(dir: File): Map<String, Item> {
        val items = LinkedHashMap<String, Item>()
        val root = dir.toPath()
        if (!dir.isDirectory) return items
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (d != root && d.fileName.toString().startsWith(".")) {
                    FileVisitResult.SKIP_SUBTREE
                } else {
                    FileVisitResult.CONTINUE
                }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Keys use "/" whatever the platform separator is.
                val key = root.relativize(file).joinToString("/")
                // Without FOLLOW_LINKS a symlink's own attributes are reported, so isRegularFile
                // leaves links out. The role is checked by path first so ignored files are never
                // read.
                if (!file.fileName.toString().startsWith(".") && attrs.isRegularFile &&
                    CoeditPaths.role(key) != CoeditPaths.Role.IGNORED
                ) {
                    // A file that cannot be read, or that vanished after listing, is skipped
                    // instead of failing the scan.
                    runCatching { Files.readAllBytes(file) }.getOrNull()?.let {
                        items[key] = Item(CoeditPaths.role(key, it), it)
                    }
                }
                return FileVisitResult.CONTINUE
            }

            // The default rethrows the error; continuing keeps one unreadable entry from ending
            // the scan.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                FileVisitResult.CONTINUE
        })
        return items
    }

    fun write(data: ByteArray, path: String, dir: File) {
        val file = File(dir, path)
        file.parentFile?.mkdirs()
        writeWhole(file, data)
    }

    fun remove(path: String, dir: File) {
        removeWithEmptyFolders(File(dir, path), dir)
    }
}
