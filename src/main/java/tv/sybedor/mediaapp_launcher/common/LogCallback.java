/*
 * A log sink; the varargs overload formats with String.format first.
 */
package tv.sybedor.mediaapp_launcher.common;

public interface LogCallback {
    void onLog(String msg);

    default void onLog(String format, Object...args) {
        onLog(String.format(format, args));
    }
}
