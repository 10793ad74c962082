/*
 * Keeps named tasks in a map and runs them from broadcasts that this receiver sends to itself once
 * registered. Periodic runs are armed as AlarmManager alarms whose PendingIntent targets this
 * receiver, and each run in onReceive arms the next alarm, so a periodic chain continues only
 * while its deliveries keep arriving. One-time runs go out as immediate in-package broadcasts.
 * register must come before any start method, since both paths depend on the receiver being
 * registered, and onReceive runs nothing while no network is connected.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class Scheduler extends BroadcastReceiver implements IScheduler {

    private static final String TAG = Scheduler.class.getCanonicalName();

    /**
     * Extra that tells onReceive whether to arm the next alarm after running: only the periodic
     * value does.
     */
    private static final String ACTION_TYPE_KEY = "action_type";

    private static final String PERIODIC_TYPE = "periodic";
    private static final String ONE_TIME_TYPE = "one_time";

    private static final String SCHEDULER_ACTION = "scheduler_action";
    /**
     * An incoming broadcast with this action makes onReceive start a one-time run of every task,
     * rather than run one named task.
     */
    private static final String INTENT_FILTER_NAME = "tasks";
    private static final String TASK_NAME_KEY = "task_name";

    private final Context context;
    /**
     * Keyed by task name, so two tasks with the same name cannot coexist and every lookup from a
     * broadcast goes by the name extra.
     */
    private final Map<String, Task> tasks;
    private final LogCallback logger;
    /**
     * Supplies the random extra delay that startPeriodic adds on top of each task's period.
     */
    private final Random random;

    public Scheduler(final Context context) {
        this.context = context;
        this.tasks = new HashMap<>();
        this.logger = s -> ScreenLog.message("Scheduler", s);
        this.random = new Random();
    }

    @Override
    public void register() {
        IntentFilter filter = new IntentFilter(INTENT_FILTER_NAME);
        filter.addAction(SCHEDULER_ACTION);
        // From Android 13 a receiver registered at runtime must declare whether other apps may
        // reach it; here it is kept private to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public boolean addTask(final Task task) {
        if (!isValidTask(task)) {
            return false;
        }

        final String taskName = task.getName();
        // A duplicate name is rejected and the task already stored stays in place.
        if (tasks.containsKey(taskName)) {
            return false;
        }

        tasks.put(taskName, task);
        logger.onLog("add task: " + task);
        return true;
    }

    @Override
    public void startTask(final Task task) {
        if (!isValidTask(task)) {
            return;
        }

        final String taskName = task.getName();
        if (!tasks.containsKey(taskName)) {
            return;
        }

        // Arms only the first alarm; the task first runs when that alarm fires, not at this call.
        startPeriodic(context, task);
    }

    @Override
    public void startAll() {
        for (Task task: tasks.values()) {
            startTask(task);
        }
    }

    @Override
    public boolean removeTask(final Task task) {
        if (!isValidTask(task)) {
            return false;
        }

        final String taskName = task.getName();
        if (!tasks.containsKey(taskName)) {
            return false;
        }

        // Only the map entry goes; a later broadcast for this name is then dropped by the
        // containsKey check in onReceive.
        tasks.remove(taskName);
        logger.onLog("remove task: " + task);
        return true;
    }

    @Override
    public void startOneTime(final Task task) {
        if (!isValidTask(task)) {
            return;
        }

        final String taskName = task.getName();
        if (!tasks.containsKey(taskName)) {
            return;
        }

        // Goes through a broadcast, so the task runs later in onReceive rather than inside this
        // call.
        startOneTime(taskName);
    }

    @Override
    public void startOneTimeAll() {
        for (final Task task : tasks.values()) {
            startOneTime(task);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        logger.onLog("updaterController. onReceive");

        if (intent == null) {
            return;
        }

        // With no network, one-time requests are dropped, while a periodic task skips this run and
        // is armed for its next period.
        if (!isConnected()) {
            // a periodic task comes again when its time comes
            final Task task = tasks.get(intent.getStringExtra(TASK_NAME_KEY));
            if (task != null && PERIODIC_TYPE.equals(intent.getStringExtra(ACTION_TYPE_KEY))) {
                startPeriodic(context, task);
            }
            return;
        }

        String action = intent.getAction();
        // The action is checked before the name extra because a broadcast with this action is
        // treated as a request to run all tasks.
        if (!TextUtils.isEmpty(action) && action.equals(INTENT_FILTER_NAME)) {
            startOneTimeAll();
            return;
        }

        final String taskName = intent.getStringExtra(TASK_NAME_KEY);
        if (taskName == null || "".equals(taskName)) {
            return;
        }
        
        if (!tasks.containsKey(taskName)) {
            return;
        }

        final String type = intent.getStringExtra(ACTION_TYPE_KEY);
        final Task task = tasks.get(taskName);
        logger.onLog("task: " + task + " type: " + type + " time:" + System.currentTimeMillis());
        // run is called on the thread that delivers the broadcast, and the next periodic alarm is
        // armed only after it returns.
        task.run();

        if (PERIODIC_TYPE.equals(type)) {
            startPeriodic(context, task);
        }

    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        // Both a missing active network and one that is not yet connected count as offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    private void startPeriodic(final Context context, final Task task) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        long interval = task.getPeriod();
        long offset = task.getOffset();

        // Spreads runs over a random extra delay in the range 0 to offset minus 1, because the
        // remainder of the random long by offset is below offset in size; for period 60 and offset
        // 10 the interval lands between 60 and 69 minutes.
        if (offset > 0) {
            final long next = random.nextLong();
            interval += Math.abs(next % offset);
        }

        logger.onLog("task: " + task.getName() + ", interval: " + interval);

        // A value of 65 gives an alarm 3,900,000 ms after the current elapsed time. The
        // ELAPSED_REALTIME type is not a wakeup alarm, so it can be delivered late while the
        // device sleeps.
        final PendingIntent pendingIntent = intentForPeriodicUpdate(context, task.getName(), task.getId());
        // interval is in minutes
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval * 60 * 1000,
                pendingIntent);
    }

    private void startOneTime(final String taskName) {
        final Intent intent = new Intent(SCHEDULER_ACTION);
        // Limits delivery to this app's own package, so only its registered receiver gets the run
        // request.
        intent.setPackage(context.getPackageName());
        intent.putExtra(TASK_NAME_KEY, taskName);
        intent.putExtra(ACTION_TYPE_KEY, ONE_TIME_TYPE);
        context.sendBroadcast(intent);
    }

    private PendingIntent intentForPeriodicUpdate(final Context context, final String taskName, final int taskId) {
        final Intent intent = new Intent();
        intent.setAction(SCHEDULER_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(TASK_NAME_KEY, taskName);
        intent.putExtra(ACTION_TYPE_KEY, PERIODIC_TYPE);
        // Using the task id as request code keeps PendingIntents for different ids apart, since
        // extras do not count when PendingIntents are matched. Rearming the same task replaces its
        // pending alarm rather than adding a second one.
        return PendingIntent.getBroadcast(context, taskId, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean isValidTask(final Task task) {
        if (task == null) {
            return false;
        }

        final String name = task.getName();
        // A task needs a non-empty name because that name is the map key and travels in every
        // broadcast.
        return name != null && !"".equals(name);
    }


}
