package com.elviza.androidstreamer.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.elviza.androidstreamer.R
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Checks a downloaded APK against its release and the installed app before it is offered for
 * install; throws an IOException with a user-facing message on the first check that fails.
 */
object ApkVerifier {
    fun verify(context: Context, file: File, release: UpdateRelease) {
        if (file.length() != release.bytes) fail(context, R.string.uerr_apk_incomplete)
        val digest = MessageDigest.getInstance("SHA-256")
        file.forEachBlock(64 * 1024) { buffer, read -> digest.update(buffer, 0, read) }
        if (UpdateClient.hex(digest.digest()) != release.sha256) fail(context, R.string.uerr_checksum)
        // Signing certificates from Android 9, the older signatures before it.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val archive = context.packageManager.getPackageArchiveInfo(file.path, flags)
        // An archive of another app or another version is not the release that was described.
        if (archive == null || archive.packageName != UpdateRelease.PACKAGE || code(archive) != release.versionCode) {
            fail(context, R.string.uerr_apk_unreadable)
        }
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        if (code(archive) <= code(installed)) fail(context, R.string.uerr_not_newer)
        if ((archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT) fail(context, R.string.uerr_needs_newer_android)
        val signers = signers(archive)
        if (signers.isEmpty() || signers != signers(installed)) fail(context, R.string.uerr_signing_key)
    }

    private fun fail(context: Context, id: Int): Nothing = throw IOException(context.getString(id))

    private fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    private fun signers(info: PackageInfo): Set<Signature> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures).orEmpty().toSet()
}
