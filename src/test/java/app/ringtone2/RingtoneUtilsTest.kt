/*
 * Checks two RingtoneUtils helpers against Robolectric's media store. saveRingtone should leave
 * its asset as a complete entry holding the asset's bytes, and queryRingtoneUri should find an
 * entry by its display name or return null.
 */
package app.ringtone2

import android.content.ContentUris
import android.content.ContentValues
import android.media.RingtoneManager
import android.provider.MediaStore
import callbacks.DownloadCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RingtoneUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun saveRingtoneLeavesItsEntryComplete() {
        // The empty DownloadCallback ignores every event, so the test judges only what the media
        // store ends up holding.
        RingtoneUtils.saveRingtone(context, null, "ring.mp3", RingtoneManager.TYPE_RINGTONE, object : DownloadCallback {})

        // In a fresh media store the first inserted entry is expected at id 1 of the
        // external_primary audio collection.
        val entry = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri("external_primary"), 1)
        context.contentResolver.query(entry, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // IS_PENDING 0 means the entry is no longer held back as pending once saving finishes.
            assertEquals(0, it.getInt(0))
        }
        val stored = context.contentResolver.openInputStream(entry)!!.use { it.readBytes() }
        assertArrayEquals(context.assets.open("ring.mp3").use { it.readBytes() }, stored)
    }

    @Test
    fun queryRingtoneUriFindsTheEntryByItsDisplayName() {
        val media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Two entries with different names are inserted, so the lookup must match on the name and
        // not just return the first row.
        val entries = listOf("other.mp3", "ring.mp3").map { name ->
            context.contentResolver.insert(media, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
            })
        }
        assertEquals(entries[1], RingtoneUtils.queryRingtoneUri(context, "ring.mp3"))
        // A name with no entry gives null.
        assertNull(RingtoneUtils.queryRingtoneUri(context, "none.mp3"))
    }
}
