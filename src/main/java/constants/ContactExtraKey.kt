package constants

/** The keys a picked contact travels under, in the picker's broadcast and in the result Bundle. */
enum class ContactExtraKey(val key: String) {
    /**
     * The same strings are read back from the result Bundle by listeners.
     */
    CONTACT_ID("contact_id"),
    CONTACT_NAME("contact_name")
}
