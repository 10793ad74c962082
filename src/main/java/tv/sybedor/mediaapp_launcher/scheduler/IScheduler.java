/*
 * Declares scheduling operations over Task values: adding and removing tasks, starting one or all,
 * one-time starts, and register/unregister hooks.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

public interface IScheduler {
    boolean addTask(final Task task);
    void startTask(final Task task);
    void startAll();
    boolean removeTask(final Task task);
    void startOneTime(final Task task);
    void startOneTimeAll();
    void register();
    void unregister();
}
