// Stand-in for androidx.core's FileProvider: serves the files under its FILE_PROVIDER_PATHS roots (cache-path) read-only as content:// URIs.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Differs from the library's FileProvider in several ways. It reads only cache-path roots, where
 * the library also takes files-path, external-path and others. openFile opens read-only whatever
 * the mode. query ignores the projection and always returns both name and size. getType knows only
 * .apk, where the library looks the extension up in MimeTypeMap. delete throws, where the library
 * deletes the file.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri) =
        if (uri.lastPathSegment.orEmpty().endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    private fun fileFor(uri: Uri): File {
        val segments = uri.pathSegments
        val root = roots(requireContext(), uri.authority.orEmpty())[segments.firstOrNull()]
            ?: throw IllegalArgumentException("Unknown root in $uri")
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        require(file.path.startsWith(root.path + File.separator)) { "$uri is outside its root" }
        return file
    }

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries.firstOrNull { path.startsWith(it.value.path + File.separator) }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.substring(root.path.length + 1), "/")).build()
        }

        /** Root name to canonical folder, read from the provider's android.support.FILE_PROVIDER_PATHS xml. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            parser.use {
                while (it.next() != XmlPullParser.END_DOCUMENT) {
                    if (it.eventType == XmlPullParser.START_TAG && it.name == "cache-path") {
                        roots[it.getAttributeValue(null, "name")] = File(context.cacheDir, it.getAttributeValue(null, "path").orEmpty()).canonicalFile
                    }
                }
            }
            return roots
        }
    }
}
