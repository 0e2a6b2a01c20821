/*
 * Checks that ContactPickerLauncher hands a picker result to its listener only while its receiver
 * is registered, and only once per launch. The test sends com.example.CONTACT_RESULT itself, so
 * ContactPickerActivity is never run.
 */
package contacts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import constants.ContactExtraKey
import constants.ContactPickError
import listeners.ContactResultListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactPickerLauncherTest {
    @Test
    fun aResultReachesTheListenerOnlyWhileRegistered() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val picked = mutableListOf<String?>()
        val launcher = ContactPickerLauncher(activity, object : ContactResultListener {
            override fun onContactResult(data: Bundle) { picked += data.getString(ContactExtraKey.CONTACT_NAME.key) }
            override fun onError(error: ContactPickError) { picked += error.name }
        })
        // Sends the same extras ContactPickerActivity sends, then idles the main looper so the
        // broadcast is delivered before the next assertion.
        fun sendResult() {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("com.example.CONTACT_RESULT")
                .putExtra(ContactExtraKey.CONTACT_ID.key, "3")
                .putExtra(ContactExtraKey.CONTACT_NAME.key, "Bob"))
            shadowOf(Looper.getMainLooper()).idle()
        }

        launcher.launchPicker()
        // Unregistering right after the launch means the following result should reach no
        // listener.
        launcher.unregisterReceiver()
        sendResult()
        assertEquals(emptyList<String?>(), picked)

        launcher.launchPicker()
        // A new launch registers again. The first result delivers "Bob", and the test expects the
        // second to be dropped because the receiver is gone after one result.
        sendResult()
        sendResult()
        assertEquals(listOf<String?>("Bob"), picked)
    }
}
