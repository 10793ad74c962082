/*
 * Result states covering signature problems, empty inputs, no update needed, incomplete and done.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

public enum UpdaterStatus {
    SIGNATURE_NOT_FOUND,
    SIGNATURE_NOT_VALID,
    EMPTY_PROPERTIES_FILE,
    DO_NOT_NEED_TO_UPDATE,
    DOWNLOADED_LIST_IS_EMPTY,
    NOT_COMPLETED,
    DONE
}
