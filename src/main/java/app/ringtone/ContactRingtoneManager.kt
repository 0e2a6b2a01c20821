/*
 * Entry point for setting an audio file as the alarm, notification or phone ringtone, or as one
 * contact's ringtone. System defaults are set right away after a full-access check. Contact
 * assignment takes two steps: prepareContactRingtone stores filePath and callback and opens the
 * picker. The picker later answers through onContactResult or onError, which read those stored
 * fields.
 */
package app.ringtone

import android.app.Activity
import android.media.RingtoneManager
import android.os.Bundle
import app.ringtone2.RingtoneUtils
import contacts.ContactPickerLauncher
import listeners.ContactResultListener
import constants.ContactExtraKey
import constants.ContactPickError
import callbacks.ContactRingtoneCallback
import callbacks.DownloadCallback
import callbacks.RingtoneCallback

class ContactRingtoneManager(activity: Activity) : BaseRingtoneAssigner(activity),
    ContactResultListener {

    private val contactPickerLauncher = ContactPickerLauncher(activity, this)
    /**
     * Both are set by prepareContactRingtone and read by the picker handlers, so they must be
     * assigned before either handler runs.
     */
    lateinit var filePath: String
    lateinit var callback: ContactRingtoneCallback

    /**
     * Copies the asset only when storage permission is held; otherwise it returns Unit and the
     * callback is never invoked.
     */
    fun downloadAudio(filePath: String, callback: DownloadCallback) =
        if (hasSettingsAccess()) RingtoneUtils.copyAssetToFile(getActivity(), filePath, callback) else Unit

    fun hasAudioAccess2() = hasAudioAccess()
    fun hasSettingsAccess2() = hasSettingsAccess()
    fun hasFullAccess2() = hasFullAccess()

    private fun launchContactPicker() {
        contactPickerLauncher.launchPicker()
    }

    fun setAlarmRingtone(filePath: String, callback: RingtoneCallback) {
        if (!hasFullAccess()) {
            callback.onError(ContactPickError.PERMISSION_DENIED)
            return
        }
        // An empty DownloadCallback is passed, so download progress never reaches the caller.
        setRingtoneFromFile(filePath, RingtoneManager.TYPE_ALARM, callback,  object : DownloadCallback {})
    }

    fun prepareContactRingtone(
        filePath: String,
        callback: ContactRingtoneCallback
    ) {
        if (hasAudioAccess()) {
            this.filePath = filePath
            this.callback = callback
            launchContactPicker()
        } else {
            callback.onError(ContactPickError.PERMISSION_DENIED)
        }
    }

    fun setNotificationRingtone(filePath: String, callback: RingtoneCallback) {
        if (!hasFullAccess()) {
            callback.onError(ContactPickError.PERMISSION_DENIED)
            return
        }
        setRingtoneFromFile(filePath, RingtoneManager.TYPE_NOTIFICATION, callback,  object : DownloadCallback {})
    }

    fun setRingtone(filePath: String, callback: RingtoneCallback) {
        if (!hasFullAccess()) {
            callback.onError(ContactPickError.PERMISSION_DENIED)
            return
        }
        setRingtoneFromFile(filePath, RingtoneManager.TYPE_RINGTONE, callback,  object : DownloadCallback {})
    }

    /**
     * Forwards picker failures to the callback stored by prepareContactRingtone.
     */
    override fun onError(error: ContactPickError) {
        callback.onError(error)
    }

    override fun onContactResult(data: Bundle) {
        val contactId = data.getString(ContactExtraKey.CONTACT_ID.key)
        val contactName = data.getString(ContactExtraKey.CONTACT_NAME.key)
        // Downloads synchronously on the thread that delivers the picker result, always as
        // TYPE_RINGTONE.
        val ringtoneUri = downloadRingtone(filePath,RingtoneManager.TYPE_RINGTONE,object : DownloadCallback {})
        // A missing contact id falls back to 0L.
        assignContactRingtone(buildContactUri(contactId?.toLong() ?: 0L),ringtoneUri,contactName.toString(),callback)
    }
}
