/*
 * Outcomes of an ADB check, from not ready through failures to success.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

public enum Result {
    NOT_READY,

    SIGNATURE_NOT_VALID,
    EMPTY_VERSION_FILE,
    UPDATES_NOT_FOUND_IN_LIST,
    HAS_OTHER_MAC,

    SUCCESS

}
