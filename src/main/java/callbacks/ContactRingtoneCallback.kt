package callbacks

import constants.ContactPickError

/** The outcome of setting one contact's ringtone. */
interface ContactRingtoneCallback {
    /**
     * contactName is the display name the picker returned for the contact.
     */
    fun onSuccess(contactName: String)
    fun onError(error: ContactPickError)
}
