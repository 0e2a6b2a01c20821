package contacts

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ringtone.ringtoneutils.activities.ContactPickerActivity
import constants.ContactExtraKey
import constants.ContactPickError
import listeners.ContactResultListener

/**
 * Launches ContactPickerActivity and delivers the result back to the caller.
 *
 * The CONTACT_RESULT local broadcast is captured internally by
 * a one-shot BroadcastReceiver — the caller only needs to implement
 * ContactResultListener to receive the data.
 */
class ContactPickerLauncher(
    private val activity: Activity,
    private val listener: ContactResultListener
) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Null intent or missing extras leave the values null, which the check below reports
            // as CONTACT_NOT_SELECTED rather than a pick.
            val contactName = intent?.getStringExtra(ContactExtraKey.CONTACT_NAME.key)
            val contactId   = intent?.getStringExtra(ContactExtraKey.CONTACT_ID.key)

            // Both the name and the id are required for a valid pick
            if (!contactName.isNullOrEmpty() && !contactId.isNullOrEmpty()) {
                val bundle = Bundle().apply {
                    putString(ContactExtraKey.CONTACT_NAME.key, contactName)
                    putString(ContactExtraKey.CONTACT_ID.key, contactId)
                }
                listener.onContactResult(bundle)
            } else {
                listener.onError(ContactPickError.CONTACT_NOT_SELECTED)
            }

            // Unregistering after the first broadcast makes the receiver one-shot, so a later
            // CONTACT_RESULT reaches the listener only after launchPicker registers it again.
            unregisterReceiver()
        }
    }

    /** Registers the broadcast receiver and opens the contact picker. */
    fun launchPicker() {
        val filter = IntentFilter("com.example.CONTACT_RESULT")
        // Registration must precede startActivity so a result sent as soon as the picker opens is
        // not lost; only local broadcasts with this exact action arrive.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter)
        activity.startActivity(Intent(activity, ContactPickerActivity::class.java))
    }

    /** Unregisters the result receiver. */
    fun unregisterReceiver() {
        // Also callable by the owner to drop a pending pick, so the listener is not called after
        // the caller is gone.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver)
    }
}
