/*
 * Checks the contacts and storage runtime permissions and the write-settings permission, and
 * launches the matching request or settings screen whenever one is missing. Each check returns
 * true only when access is already present. A false result means a request has just been started,
 * and the answer arrives later through the activity's permission result (request code 3 or 1) or
 * the settings screen. Callers must therefore check again afterwards instead of reading false as a
 * denial.
 */
package permissions

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks and requests the contact, storage and write-settings permissions.
 */
class PermissionHelper(private val activity: Activity) {

    // region Contact permissions

    private fun requestContactsPermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
            ),
            REQUEST_CODE_CONTACTS
        )
    }

    fun hasContactPermission(): Boolean {
        // Only WRITE_CONTACTS is checked here, while the request asks for both read and write
        // access.
        return if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            requestContactsPermission()
            false
        }
    }

    // endregion

    // region Storage permissions

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            REQUEST_CODE_STORAGE
        )
    }

    fun hasStoragePermission(): Boolean {
        // Build.VERSION_CODES.S is 31, so a device on API 30 or 31 goes through the check while
        // one on API 33 gets true at once.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else {
                requestStoragePermission()
                false
            }
        } else {
            // No runtime storage permission is requested above API 31
            true
        }
    }

    // endregion

    // region Write settings

    /** Checks if the app can write system settings; prompts user if not (API 23+). */
    fun checkWriteSettings(): Boolean {
        // requestWriteSettings relies on Settings.System.canWrite, which exists from API 23, so
        // older devices are reported as allowed without a check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestWriteSettings()
        } else {
            true
        }
    }

    fun requestWriteSettings(): Boolean {
        return if (!Settings.System.canWrite(activity)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                // The package: URI opens the settings page for this app alone rather than the
                // general app list.
                data = Uri.parse("package:${activity.packageName}")
            }
            activity.startActivity(intent)
            // false only means the settings screen was opened; the user's choice is known only
            // when canWrite is queried again.
            false
        } else {
            true
        }
    }

    // endregion

    companion object {
        /**
         * Distinct codes let a permission result callback tell a storage answer from a contacts
         * answer.
         */
        private const val REQUEST_CODE_STORAGE = 1
        private const val REQUEST_CODE_CONTACTS = 3
    }
}
