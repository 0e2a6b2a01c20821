package download

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.ringtone2.RingtoneUtils
import callbacks.DownloadCallback

/**
 * Makes an asset of the app a MediaStore audio entry, from the helpers of RingtoneUtils.
 */
object RingtoneDownloader {
    /**
     * Returns the content uri of the entry for the asset at [filePath], marked as [type]; an entry
     * that already exists is reused. Null means nothing was stored, after callback.onError.
     */
    suspend fun download(context: Context, type: Int, filePath: String, callback: DownloadCallback): Uri? {
        // An entry already stored for this asset is returned as is, without copying again.
        RingtoneUtils.findRingtoneUri(context, filePath)?.let { return it }
        return try {
            val (uri, values) = RingtoneUtils.insertMediaEntry(context, filePath, type, callback)
            when {
                uri == null -> {
                    callback.onError("No MediaStore entry for $filePath")
                    null
                }
                // From Q on, the asset is copied into the entry and then marked complete, so it is
                // not left pending.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    RingtoneUtils.copyAssetToUri(context, uri, filePath, callback)
                    RingtoneUtils.markRingtoneComplete(context.contentResolver, uri, callback)
                    callback.onComplete()
                    uri
                }
                // Before Q insertMediaEntry has copied the asset to a file and reported how it went
                else -> uri.takeIf { values.getAsString(MediaStore.Audio.Media.DATA) != null }
            }
        } catch (e: Exception) {
            // Any failure is reported and gives null; a null message arrives as the text "null".
            callback.onError(e.message.toString())
            null
        }
    }
}
