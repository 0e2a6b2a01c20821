package constants

/** Why setting a ringtone or picking a contact did not succeed. */
enum class ContactPickError {
    PERMISSION_DENIED,
    FAILED_TO_GET_RINGTONE_URI,
    ERROR_SETTING_CONTACT_RINGTONE,
    FAILED_TO_GET_RINGTONE_URI_FOR_CONTACT,
    ERROR_SETTING_FOR_CONTACT,
    /**
     * Reported when the picker returned without a contact, as on a cancel.
     */
    CONTACT_NOT_SELECTED
}
