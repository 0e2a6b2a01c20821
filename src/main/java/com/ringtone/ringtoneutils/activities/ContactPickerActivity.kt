package com.ringtone.ringtoneutils.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import constants.ContactExtraKey

/**
 * Asks the system contact picker for one contact and sends its id and name as the local broadcast
 * com.example.CONTACT_RESULT, which ContactPickerLauncher receives. A cancelled pick sends the
 * broadcast with no extras.
 */
class ContactPickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a re-creation the picker is open already
        if (savedInstanceState == null) {
            startActivityForResult(
                Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                REQUEST_CODE_PICK
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of other requests are ignored and send no broadcast.
        if (requestCode != REQUEST_CODE_PICK) return
        val result = Intent(ACTION_CONTACT_RESULT)
        val contactUri = data?.data
        // A cancelled pick or a missing uri still sends the broadcast, only without extras, so the
        // receiver learns the pick ended.
        if (resultCode == RESULT_OK && contactUri != null) {
            // This order fixes the column indexes 0 and 1 read below.
            val projection = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)
            contentResolver.query(contactUri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    result.putExtra(ContactExtraKey.CONTACT_ID.key, cursor.getString(0))
                    result.putExtra(ContactExtraKey.CONTACT_NAME.key, cursor.getString(1))
                }
            }
        }
        // Sent for every result of this request, cancelled or not, before the activity finishes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result)
        finish()
    }

    companion object {
        private const val REQUEST_CODE_PICK = 1
        /**
         * Must match the action ContactPickerLauncher listens for.
         */
        private const val ACTION_CONTACT_RESULT = "com.example.CONTACT_RESULT"
    }
}
