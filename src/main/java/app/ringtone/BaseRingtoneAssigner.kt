/*
 * Shared ringtone helpers for an Activity: they check permissions through PermissionHelper,
 * download an audio file into a ringtone Uri, and either install that Uri as a system default or
 * write it into a contact's CUSTOM_RINGTONE column. Results go to callbacks rather than return
 * values or thrown exceptions. Downloads run under runBlocking, so the calling thread waits for
 * them.
 */
package app.ringtone

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.media.RingtoneManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import kotlinx.coroutines.runBlocking
import constants.ContactPickError
import callbacks.ContactRingtoneCallback
import callbacks.DownloadCallback
import callbacks.RingtoneCallback
import permissions.PermissionHelper
import download.RingtoneDownloader

abstract class BaseRingtoneAssigner(private val activity: Activity) {

    private val permissions = PermissionHelper(activity)
    private fun canWriteStorage()  = permissions.hasStoragePermission()
    private fun canWriteSettings() = permissions.checkWriteSettings()

    protected fun hasAudioAccess()   = permissions.hasContactPermission()
    protected fun hasSettingsAccess()= canWriteStorage()
    /**
     * Needs both write-settings and storage permission, since setting a system default ringtone
     * writes to system settings.
     */
    protected fun hasFullAccess()    = canWriteSettings() && canWriteStorage()

    protected fun getActivity(): Activity = activity

    /**
     * A null ringtoneUri reports FAILED_TO_GET_RINGTONE_URI_FOR_CONTACT. Any exception from the
     * contact update is reported as ERROR_SETTING_FOR_CONTACT instead of propagating.
     */
    protected fun assignContactRingtone(contactUri: Uri, ringtoneUri: Uri?, contactName: String,callback: ContactRingtoneCallback) {
        if (ringtoneUri != null) {
            try {
                updateContactRingtone(contactUri, ringtoneUri)
                callback.onSuccess(contactName)
            } catch (e: Exception) {
                callback.onError(ContactPickError.ERROR_SETTING_FOR_CONTACT)
            }

        }
        else callback.onError(ContactPickError.FAILED_TO_GET_RINGTONE_URI_FOR_CONTACT)
    }

    /**
     * type is a RingtoneManager constant, used both for the download and for
     * setActualDefaultRingtoneUri. A null download result reports FAILED_TO_GET_RINGTONE_URI, and
     * a failure while setting reports ERROR_SETTING_CONTACT_RINGTONE.
     */
    protected fun setRingtoneFromFile(filePath: String, type: Int, ringtoneCallback: RingtoneCallback,downloadCallback: DownloadCallback) {
        val uri = downloadRingtone(filePath,type,downloadCallback)
        Log.d("AssetsManager",uri.toString())
        uri?.let {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(activity, type, it)
                ringtoneCallback.onSuccess()
            } catch (e:Exception){
                Log.d("AssetsManager",e.message.toString())
                ringtoneCallback.onError(ContactPickError.ERROR_SETTING_CONTACT_RINGTONE)
            }
        } ?: ringtoneCallback.onError(ContactPickError.FAILED_TO_GET_RINGTONE_URI)
    }

    /**
     * For example, id 42 yields the Contacts content Uri with /42 appended.
     */
    protected fun buildContactUri(contactId: Long): Uri {
        return ContentUris.withAppendedId(
            ContactsContract.Contacts.CONTENT_URI,
            contactId
        )
    }

    // Blocks the caller until the download has finished
    protected fun downloadRingtone(filePath: String, type: Int,callback: DownloadCallback) = runBlocking {
        RingtoneDownloader.download(getActivity(),type,filePath,callback)
    }

    /**
     * The row count from update is ignored, so a Uri that matches no contact still returns
     * normally.
     */
    protected fun updateContactRingtone(contactUri: Uri, ringtoneUri: Uri) {
        val values = ContentValues().apply {
            put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString())
        }
        activity.contentResolver.update(contactUri, values, null, null)
    }

}
