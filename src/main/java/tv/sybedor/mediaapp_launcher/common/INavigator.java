/*
 * Takes one Command and acts on it for navigation.
 */
package tv.sybedor.mediaapp_launcher.common;

public interface INavigator {
    void handleCommand(Command argument);
}
