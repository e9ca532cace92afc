package com.bradania.latex.android

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import com.bradania.family.FamilyProvider
import com.bradania.latex.core.FamilySigners
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

/**
 * Serves this edition's published family files (cited marks, inbox accepts, collection links) at
 * content://com.bradania.latex.family/latex/{cited,accepts,links} to the family's trusted apps.
 */
class FamilyFilesProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val name = FILES[uri.path?.trim('/')] ?: throw FileNotFoundException(uri.toString())
        val context = context ?: throw FileNotFoundException(uri.toString())
        val pm = context.packageManager
        val callers = pm.getPackagesForUid(Binder.getCallingUid())?.toList().orEmpty()
        if (!FamilySigners.allowsCaller(callers, pm::signedWith)) throw SecurityException("Not a family app")
        val file = familyDir(context).resolve(name).takeIf { it.isFile } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = if (uri.path?.trim('/') in FILES) "application/json" else null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    private companion object {
        val FILES = mapOf(
            FamilyProvider.CITED to "cited-latex.json",
            FamilyProvider.ACCEPTS to "accepts-latex.json",
            FamilyProvider.LINKS to "links-latex.json",
        )
    }
}

/** This edition's published family files. */
fun familyDir(context: Context): File = File(context.filesDir, "family")

/** Whether [pkg] is signed with a certificate whose SHA-256 is [sha256]. */
fun PackageManager.signedWith(pkg: String, sha256: ByteArray): Boolean = runCatching {
    val signing = getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return false
    val signers = if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
    signers.any { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).contentEquals(sha256) }
}.getOrDefault(false)
