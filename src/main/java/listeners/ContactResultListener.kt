package listeners

import android.os.Bundle
import constants.ContactPickError

/** Receives what ContactPickerLauncher's picker gave back. */
interface ContactResultListener {
    /** [data] holds the contact's id and name under ContactExtraKey's keys. */
    fun onContactResult(data: Bundle)
    fun onError(error: ContactPickError)
}
