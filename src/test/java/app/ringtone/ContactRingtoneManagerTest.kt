/*
 * Drives ContactRingtoneManager against Robolectric's fakes for activities, permissions, app ops,
 * settings and the media store. Every callback appends to one shared events list, so each test
 * checks which outcomes arrived and in what order. The tests cover the access checks, storing an
 * asset as the default ringtone, alarm or notification sound, and a missing asset. They also cover
 * picking a contact through the real ContactPickerActivity and copying an asset into the ringtones
 * folder. Media entries are expected to be numbered from 1 in insertion order, which is why
 * firstEntry and secondEntry are fixed ids.
 */
package app.ringtone

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import callbacks.ContactRingtoneCallback
import callbacks.DownloadCallback
import callbacks.RingtoneCallback
import com.ringtone.ringtoneutils.activities.ContactPickerActivity
import constants.ContactPickError
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
class ContactRingtoneManagerTest {
    private lateinit var activity: Activity
    private lateinit var manager: ContactRingtoneManager
    /**
     * Strings mark success, complete and error, a ContactPickError marks a failure, and a
     * contact's name marks a contact success, so one list equality checks both kind and order.
     */
    private val events = mutableListOf<Any>()
    private val ringtoneCallback = object : RingtoneCallback {
        override fun onSuccess() { events += "success" }
        override fun onError(error: ContactPickError) { events += error }
    }
    private val contactCallback = object : ContactRingtoneCallback {
        override fun onSuccess(contactName: String) { events += contactName }
        override fun onError(error: ContactPickError) { events += error }
    }
    private val downloadCallback = object : DownloadCallback {
        override fun onError(message: String) { events += "error" }
        override fun onComplete() { events += "complete" }
    }
    /**
     * Entries the manager stores are expected in this external_primary audio collection; a fresh
     * store gives the first one id 1.
     */
    private val media = MediaStore.Audio.Media.getContentUri("external_primary")
    private val firstEntry = ContentUris.withAppendedId(media, 1)

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so the manager can request
        // permissions and start activities from it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager = ContactRingtoneManager(activity)
    }

    private fun grantContacts() = shadowOf(activity.application)
        .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    private fun assetBytes() = activity.assets.open("ring.mp3").use { it.readBytes() }

    /** The columns of a media entry, as Robolectric's media store holds them. */
    private fun entry(uri: Uri) = activity.contentResolver.query(uri, null, null, null, null)!!.use {
        // Copies the first row into ContentValues; with no row the values stay empty, so size() 0
        // means the query found no entry.
        ContentValues().apply { if (it.moveToFirst()) DatabaseUtils.cursorRowToContentValues(it, this) }
    }

    private fun stored(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun accessChecksStartTheMissingRequests() {
        // With no contact permission granted, the check fails and is expected to request
        // READ_CONTACTS and WRITE_CONTACTS together, in that order.
        assertFalse(manager.hasAudioAccess2())
        assertEquals(
            listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        grantContacts()
        assertTrue(manager.hasAudioAccess2())

        // MODE_IGNORED on the write-settings app op makes the settings check fail, and the manager
        // is expected to open the manage-write-settings screen for this package.
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED
        )
        assertFalse(manager.hasFullAccess2())
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.action)
        assertEquals("package:com.ringtone.ringtoneutils", screen.dataString)

        // Even with contacts granted, the refused settings access stops setRingtone before
        // anything is stored: a single PERMISSION_DENIED, no media entry and no default ringtone.
        manager.setRingtone("ring.mp3", ringtoneCallback)
        assertEquals(listOf<Any>(ContactPickError.PERMISSION_DENIED), events)
        assertEquals(0, entry(media).size())
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE))
    }

    @Test
    fun setRingtoneStoresTheAssetAndMakesItTheDefault() {
        manager.setRingtone("ring.mp3", ringtoneCallback)

        assertEquals(listOf<Any>("success"), events)
        assertEquals(firstEntry, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE))
        val values = entry(firstEntry)
        assertEquals("ring.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // IS_RINGTONE 1 marks the entry as a ringtone, and IS_PENDING 0 means the entry was left
        // complete after the asset's bytes were copied in.
        assertEquals(1, values.getAsInteger(MediaStore.Audio.Media.IS_RINGTONE))
        assertEquals(0, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(assetBytes(), stored(firstEntry))
    }

    @Test
    fun alarmAndNotificationEntriesCarryTheirTypeColumn() {
        // Each call stores its own entry, so the alarm is expected at id 1 and the notification at
        // id 2, and each default points to its own entry.
        val secondEntry = ContentUris.withAppendedId(media, 2)
        manager.setAlarmRingtone("ring.mp3", ringtoneCallback)
        manager.setNotificationRingtone("ring.mp3", ringtoneCallback)

        assertEquals(listOf<Any>("success", "success"), events)
        assertEquals(1, entry(firstEntry).getAsInteger(MediaStore.Audio.Media.IS_ALARM))
        assertEquals(1, entry(secondEntry).getAsInteger(MediaStore.Audio.Media.IS_NOTIFICATION))
        assertEquals(firstEntry, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM))
        assertEquals(secondEntry, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION))
    }

    @Test
    fun aMissingAssetGivesNoRingtoneUri() {
        // An asset that cannot be opened gives exactly one FAILED_TO_GET_RINGTONE_URI and leaves
        // the default ringtone unset.
        manager.setRingtone("missing.mp3", ringtoneCallback)

        assertEquals(listOf<Any>(ContactPickError.FAILED_TO_GET_RINGTONE_URI), events)
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE))
    }

    /** Opens the real picker from the launcher's intent and answers it as the system picker would. */
    private fun pickContact(resultCode: Int, contact: Uri?) {
        // The launcher is expected to have started ContactPickerActivity. Building it from that
        // intent runs onCreate, which asks for ACTION_PICK on the contacts uri. receiveResult then
        // runs its onActivityResult, which broadcasts and finishes.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ContactPickerActivity::class.java.name, started.component?.className)
        val picker = Robolectric.buildActivity(ContactPickerActivity::class.java, started).create().get()
        val pick = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.data)
        // A null contact gives a result Intent with no data, as a cancelled system picker would.
        shadowOf(picker).receiveResult(pick.intent, resultCode, contact?.let { Intent().setData(it) })
        assertTrue(picker.isFinishing)
        // Idling the main looper delivers the picker's local broadcast to the manager before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPickedContactGetsTheStoredRingtone() {
        grantContacts()
        val contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)
        // The picker queries the picked uri for _ID and DISPLAY_NAME, and this cursor answers "7"
        // and "Alice", which become the broadcast's extras.
        shadowOf(activity.contentResolver).setCursor(contact, RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>("7", "Alice")))
        })
        manager.prepareContactRingtone("ring.mp3", contactCallback)
        pickContact(Activity.RESULT_OK, contact)

        assertEquals(listOf<Any>("Alice"), events)
        // The last update must target the contact's uri and set CUSTOM_RINGTONE to the stored
        // entry's uri string.
        val update = shadowOf(activity.contentResolver).updateStatements.last()
        assertEquals(contact, update.uri)
        assertEquals(firstEntry.toString(), update.contentValues.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE))
        assertArrayEquals(assetBytes(), stored(firstEntry))
    }

    @Test
    fun aCancelledPickIsReported() {
        grantContacts()
        manager.prepareContactRingtone("ring.mp3", contactCallback)
        // RESULT_CANCELED with no data makes the picker broadcast no extras, and that is expected
        // to surface as CONTACT_NOT_SELECTED.
        pickContact(Activity.RESULT_CANCELED, null)

        assertEquals(listOf<Any>(ContactPickError.CONTACT_NOT_SELECTED), events)
    }

    @Test
    fun downloadAudioCopiesTheAssetIntoTheRingtonesFolder() {
        // The asset goes into the public ringtones directory under its own name; the later missing
        // asset then adds "error" after the first call's "complete".
        manager.downloadAudio("ring.mp3", downloadCallback)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "ring.mp3")
        assertArrayEquals(assetBytes(), file.readBytes())

        manager.downloadAudio("missing.mp3", downloadCallback)
        assertEquals(listOf<Any>("complete", "error"), events)
    }
}
