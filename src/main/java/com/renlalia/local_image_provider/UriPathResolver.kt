/*
 * Turns a content, file or document URI into a file system path, either by reading the MediaStore
 * DATA column or by taking the path from the document id. getPath chooses a lookup by API level.
 * On API 19 and up, getPathFromDocumentUri sorts the URI by provider authority and scheme before
 * querying through queryDataColumn. Most failures come back as null, but the pre-11 lookup returns
 * an empty string.
 */
package com.renlalia.local_image_provider

import android.annotation.TargetApi
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils

import androidx.loader.content.CursorLoader

/**
 * Determines the file system path of a requested URI.
 */
object UriPathResolver {
    /**
     * Returns the DATA column of the first row, or null when uri is null or no cursor or no row
     * comes back.
     * The cursor is closed even if the query throws.
     */
    private fun queryDataColumn(
        context: Context, uri: Uri?, selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        var cursor: Cursor? = null
        val columnName = MediaStore.MediaColumns.DATA
        val projection = arrayOf(columnName)
        var value : String? = null
        try {
            cursor = uri?.let {
                context.contentResolver.query(
                    it, projection, selection, selectionArgs,
                    null
                )
            }
            // A null cursor makes this safe call null, which is not equal to false, so the code
            // falls through: the index becomes 0 and the value stays null.
            if (cursor?.moveToFirst() == false) return null
            // Images.Media.DATA names the same column as the projection's MediaColumns.DATA.
            val columnIndex = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) ?: 0
            value = cursor?.getString(columnIndex)
        } finally {
            cursor?.close()
        }
        return value
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    fun getPath(context: Context, fileUri: Uri): String? {
        // Below API 11 the resolver is queried directly, from 11 to 18 the query goes through a
        // CursorLoader, and from 19 on document URIs are also understood.
        if (Build.VERSION.SDK_INT < 11) {
            return getPathFromContentResolver(context, fileUri)
        } else if (Build.VERSION.SDK_INT < 19) {
            return getDataColumnFromLoader(context, fileUri)
        } else {

            return getPathFromDocumentUri(context, fileUri)
        }
    }

    @TargetApi(19)
    private fun getPathFromDocumentUri(context: Context, uri: Uri): String? {
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        // DocumentProvider
        val isKitKat = Build.VERSION.SDK_INT >= 19
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id such as primary:DCIM/a.jpg splits into primary and DCIM/a.jpg,
                // which gives the external storage directory followed by /DCIM/a.jpg. Any volume
                // other than primary yields null.
                val split = docId.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                return if ("primary".equals(type, ignoreCase = true)) {
                    "${Environment.getExternalStorageDirectory()}/${split[1]}"
                } else null
            } else if (isDownloadsDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                if (!TextUtils.isEmpty(id)) {
                    // An id like raw:/sdcard/Download/x.pdf already holds the path, so removing
                    // the raw: marker returns it directly.
                    if (id.startsWith("raw:")) {
                        return id.replace("raw:", "")
                    }
                    return try {
                        val contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            java.lang.Long.valueOf(id)
                        )
                        queryDataColumn(context, contentUri, null, null)
                    } catch (e: NumberFormatException) {
                        null
                    }
                }
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                var contentUri: Uri? = null
                // The prefix of an id such as image:37 picks the audio, image or video table, and
                // the part after the colon becomes the _id argument. Any other prefix leaves the
                // URI null, so the query returns null.
                when (type) {
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                selection = "_id=?"
                selectionArgs = arrayOf(split[1])
                return queryDataColumn(
                    context,
                    contentUri,
                    selection,
                    selectionArgs
                )
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // For a Google Photos content URI the last path segment is returned as it is, with no
            // query. Any other content URI is queried for its DATA column.
            return if (isGooglePhotosUri(uri)) uri.lastPathSegment else queryDataColumn(
                context,
                uri,
                null,
                null
            )
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // A file URI already carries its path.
            return uri.path
        }
        // Document URIs from other authorities, and URIs with any other scheme, end here with
        // null.
        return null
    }

    private fun getDataColumnFromLoader(context: Context, uri: Uri): String? {
        val columnName = MediaStore.MediaColumns.DATA
        val projection = arrayOf(columnName)
        val cursorLoader = CursorLoader(context, uri, projection, null, null, null)
        // loadInBackground is called directly, so the query runs on the calling thread.
        val cursor = cursorLoader.loadInBackground()
        val outPath: String?
        if (cursor != null) {
            try {
                val column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                // A cursor with no rows gives null. The cursor is closed in finally even when the
                // column lookup throws.
                outPath = if (cursor.moveToFirst()) cursor.getString(column_index) else null
            } finally {
                cursor.close()
            }
        } else {
            outPath = null
        }
        return outPath
    }

    private fun getPathFromContentResolver(context: Context, uri: Uri): String {
        val columnName = MediaStore.MediaColumns.DATA
        val projection = arrayOf(columnName)
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            val outPath: String = if (cursor.moveToFirst()) cursor.getString(column_index) else ""
            cursor.close()
            return outPath
        }
        // Unlike the other lookups, a missing cursor (or row) gives an empty string here, not null.
        return ""
    }
}
