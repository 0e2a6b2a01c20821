/*
 * Installs audio assets bundled with the app as ringtone, alarm or notification sounds through
 * MediaStore. saveRingtone is the entry point. Below Android Q it copies the asset into the public
 * Ringtones folder by file path. From Q on it inserts a pending MediaStore row, streams the asset
 * into the returned Uri and then clears IS_PENDING through markRingtoneComplete, so those three
 * calls must run in that order. The asset path doubles as the name: its last segment becomes the
 * file and display name, and below Q the part before that becomes a subfolder.
 */
package app.ringtone2

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import callbacks.DownloadCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Holds no state, so its helpers can be called in any order from any thread.
 */
object RingtoneUtils {
    /**
     * From Q on this is the audio collection of the primary external volume; earlier versions use
     * the single legacy external collection.
     */
    private fun getAudioContentUri(): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }

    /**
     * For "tones/a.mp3" this yields the Ringtones folder plus "tones", created if absent; for
     * "a.mp3" the parent is empty, so it is the Ringtones folder itself.
     */
    private fun getRingtoneDirectory(path: String): File {
        val externalStoreDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES)
        val parentDirectory = File(externalStoreDirectory, getParentDirectory(path))
        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs()
        }
        return parentDirectory
    }

    /**
     * Only below Q does it look up an existing row by display name; on Q and later it returns null
     * without querying.
     */
    fun findRingtoneUri(context: Context, fileName: String): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return queryRingtoneUri(context, getDisplayName(fileName))
        }
        return null
    }

    /**
     * FileOutputStream truncates any existing file of the same name. On IOException the error goes
     * to onError and null is returned without onComplete; onComplete fires only after a full copy.
     */
    fun copyAssetToFile(context: Context, fileName: String, callback: DownloadCallback): File? {
        val file = File(getRingtoneDirectory(fileName), getFileName(fileName))
        callback.onLog("RingtoneUtils100", "Attempting to copy file to: ${file.absolutePath}")
        try {
            context.assets.open(fileName).use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    inputStream.copyTo(outputStream)
                    callback.onLog("RingtoneUtils100", "File copied to: ${file.absolutePath}")
                }
            }

        } catch (e: IOException) {
            callback.onLog("RingtoneUtils100", "Error copying file from assets: ${e.message}")
            callback.onError(e.message.toString())
            return null
        }
        callback.onComplete()
        return file
    }

    /**
     * If the resolver returns no stream, nothing is copied and no callback fires; IOExceptions
     * propagate to the caller.
     */
    fun copyAssetToUri(context: Context, fileUri: Uri, fileName: String, callback: DownloadCallback) {
        context.contentResolver.openOutputStream(fileUri)?.use { outputStream ->
            context.assets.open(fileName).use { inputStream ->
                inputStream.copyTo(outputStream)
                callback.onLog("RingtoneUtils100", "تم نسخ الملف بنجاح إلى: $fileUri")
            }
        }
    }

    /**
     * Runs on the IO dispatcher and returns the inserted Uri, which is null if the provider
     * rejects the row, together with the values used.
     */
    suspend fun insertMediaEntry(context: Context, fileName: String, type: Int?, downloadCallback: DownloadCallback): Pair<Uri?, ContentValues> = withContext(Dispatchers.IO) {
        val contentResolver = context.applicationContext.contentResolver
        val collection = getAudioContentUri()
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, getDisplayName(fileName))
            put(MediaStore.MediaColumns.TITLE, getDisplayName(fileName))
            put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(context, fileName))
            // Sets exactly one type flag, for example TYPE_ALARM sets IS_ALARM; null or any other
            // value sets IS_RINGTONE.
            put(getTypeColumn(type), true)
            put(MediaStore.Audio.Media.IS_MUSIC, true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // IS_PENDING = 1 hides the row from other apps until markRingtoneComplete sets it
                // back to 0, which the caller does once the asset is copied in.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
                // Only the top-level Ringtones folder is used here, so any subfolder in the asset
                // path is not carried over on Q and later.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
            } else {
                // Below Q the file is written before the insert so that DATA points at an existing
                // file; if the copy fails, DATA is stored as null.
                val file = copyAssetToFile(context, fileName, downloadCallback)
                put(MediaStore.Audio.Media.DATA, file?.absolutePath)
            }
        }

        val mediaUri = contentResolver.insert(collection, contentValues)
        return@withContext Pair(mediaUri, contentValues)
    }

    /**
     * Call only after all content has been written to fileUri, since clearing IS_PENDING makes the
     * row visible to other apps.
     */
    fun markRingtoneComplete(contentResolver: ContentResolver, fileUri: Uri, callback: DownloadCallback) {
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        contentResolver.update(fileUri, contentValues, null, null)
        callback.onLog("RingtoneUtils100", "تم تحديث حالة النغمة إلى مكتملة")
    }

    /**
     * Matches the display name exactly, such as "a.mp3", and returns the first row the provider
     * yields, with its _ID appended to the collection Uri.
     */
    fun queryRingtoneUri(appContext: Context, ringtoneTitle: String): Uri? {
        val contentResolver: ContentResolver = appContext.contentResolver
        val ringtoneUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME)
        val selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?"
        val selectionArgs = arrayOf(ringtoneTitle)

        contentResolver.query(ringtoneUri, projection, selection, selectionArgs, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                val id = cursor.getLong(idColumn)
                return ContentUris.withAppendedId(ringtoneUri, id)
            }
        }
        return null
    }

    fun getParentDirectory(path: String): String {
        // A path with no "/" has no parent, so the file goes straight into the folder.
        return path.substringBeforeLast("/", "")
    }

    fun getMimeType(context: Context, filePath: String): String? {
        var mimeType: String? = null
        try {
            // openFd throws for assets it cannot expose as a file descriptor, which lands in the
            // catch and leaves the result null.
            val assetFileDescriptor = context.assets.openFd(filePath)
            if (assetFileDescriptor != null) {
                val fileDescriptor = assetFileDescriptor.fileDescriptor
                val metadataRetriever = MediaMetadataRetriever()
                try {
                    metadataRetriever.setDataSource(
                        fileDescriptor,
                        assetFileDescriptor.startOffset,
                        assetFileDescriptor.length
                    )
                    mimeType =
                        metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                } finally {
                    // Runs even if extraction throws, so the retriever and the descriptor are
                    // released on every path.
                    metadataRetriever.release()
                    assetFileDescriptor.close()
                }
            }
        } catch (e: Exception) {
            // mime type stays null when the asset cannot be read
        }
        return mimeType
    }

    fun getTypeColumn(type: Int?): String {
        return if (type == RingtoneManager.TYPE_ALARM) {
            MediaStore.Audio.Media.IS_ALARM
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            MediaStore.Audio.Media.IS_NOTIFICATION
        } else {
            MediaStore.Audio.Media.IS_RINGTONE
        }
    }

    fun getFileName(path: String): String {
        return path.substringAfterLast("/")
    }

    /**
     * The display name equals the file name, extension included, so "tones/a.mp3" becomes "a.mp3".
     */
    fun getDisplayName(path: String): String {
        return getFileName(path) }

    /**
     * With a non-null uri it copies into that uri on Q and later, and does nothing below Q. With a
     * null uri, runBlocking holds the calling thread until the copy or insert finishes. Any
     * exception is reported to both onError and onLog.
     */
    fun saveRingtone(context: Context, uri: Uri?, fileName: String, type: Int?, callback: DownloadCallback) {
        try {
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    copyAssetToUri(context, uri, fileName, callback)
                }
                return
            }
            runBlocking {
                withContext(Dispatchers.IO) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        copyAssetToFile(context, fileName, callback)
                        return@withContext
                    }

                    // Reached only on Q and later, where the row is inserted first and then
                    // filled.
                    val (ringtoneUri, _) = insertMediaEntry(context, fileName, type, callback)
                    callback.onLog("RingtoneUtils100", "ringtoneUri = $ringtoneUri")
                    // If the insert returns null, nothing is copied and no error is reported.
                    if (ringtoneUri != null) {
                        copyAssetToUri(context, ringtoneUri, fileName, callback)
                        markRingtoneComplete(context.contentResolver, ringtoneUri, callback)
                    }
                }
            }
        }catch (e: Exception) {
            callback.onError(e.message.toString())
            callback.onLog("RingtoneUtils100", e.message.toString())
        }
    }
}
