/*
 * Passes commands to one attached navigator; a no-op listener absorbs commands before attach, and
 * after detach the null check drops them.
 */
package tv.sybedor.mediaapp_launcher.common;

public class Router {
    private INavigator commandsListener;

    public Router() {
        commandsListener = command -> {};
    }

    public void attach(INavigator commandsListener) {
        this.commandsListener = commandsListener;
    }

    public void detach() {
        this.commandsListener = null;
    }

    public void putCommand(Command command) {
        if (command != null && commandsListener != null) {
            commandsListener.handleCommand(command);
        }
    }
}
