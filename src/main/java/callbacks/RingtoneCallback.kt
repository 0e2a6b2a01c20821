package callbacks

import constants.ContactPickError

/** The outcome of setting a default ringtone, alarm or notification sound. */
interface RingtoneCallback {
    fun onSuccess()
    /**
     * error says which step failed, such as PERMISSION_DENIED before anything is stored.
     */
    fun onError(error: ContactPickError)
}
