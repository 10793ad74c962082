/*
 * Holds the schedule for the periodic updater tasks as immutable minute values set in the
 * constructor. Every updater except the app filter shares the release interval of 480 minutes and
 * the release offset of 240 minutes. The app filter runs every 240 minutes after a 60-minute
 * offset. The settings app installer is shifted 5 minutes later in both offset and interval. The
 * debug constants and the ask-update intervals are not used by the constructor.
 */
package tv.sybedor.mediaapp_launcher;

public class UpdateTaskSettings {
    public UpdateTaskSettings() {
        settingsUpdaterTimeOffset = 5;
        // Chained assignment gives all seven listed updaters the same release interval, 8 * 60 =
        // 480 minutes.
        settingsUpdaterIntervalMinutes = launcherUpdaterIntervalMinutes = mediaappUpdaterIntervalMinutes = firmwareUpdaterIntervalMinutes = backgroundUpdaterIntervalMinutes = speedTestUpdaterIntervalMinutes = configurationUpdaterIntervalMinutes = UPDATER_INTERVAL_MINUTES_RELEASE;
        // Likewise a shared offset of 4 * 60 = 240 minutes.
        settingsUpdaterOffsetMinutes = launcherUpdaterOffsetMinutes = mediaappUpdaterOffsetMinutes = firmwareUpdaterOffsetMinutes = backgroundUpdaterOffsetMinutes = speedTestUpdaterOffsetMinutes = configurationUpdaterOffsetMinutes = UPDATER_OFFSET_MINUTES_RELEASE;
        appFilterUpdaterIntervalMinutes = 4 * 60;
        appFilterUpdaterOffsetMinutes = 60;
        // Offset 240 + 5 = 245 minutes; settingsUpdaterTimeOffset must be assigned before this
        // line, since a final field cannot be read before it is set.
        settingsAppInstallerOffsetMinutes   = UPDATER_OFFSET_MINUTES_RELEASE + settingsUpdaterTimeOffset; // Запускаем после обновлений
        // Interval 480 + 5 = 485 minutes.
        settingsAppInstallerIntervalMinutes = UPDATER_INTERVAL_MINUTES_RELEASE + settingsUpdaterTimeOffset; // С однаковым периодом
    }
    public final long settingsUpdaterIntervalMinutes;
    public final long settingsUpdaterOffsetMinutes;
    public final long settingsUpdaterTimeOffset;
    public final long settingsAppInstallerIntervalMinutes;
    public final long settingsAppInstallerOffsetMinutes;

    public final long mediaappUpdaterIntervalMinutes;
    public final long mediaappUpdaterOffsetMinutes;

    public final long launcherUpdaterIntervalMinutes;
    public final long launcherUpdaterOffsetMinutes;

    public final long firmwareUpdaterIntervalMinutes;
    public final long firmwareUpdaterOffsetMinutes;

    public final long backgroundUpdaterIntervalMinutes;
    public final long backgroundUpdaterOffsetMinutes;

    public final long speedTestUpdaterIntervalMinutes;
    public final long speedTestUpdaterOffsetMinutes;

    public final long appFilterUpdaterIntervalMinutes;
    public final long appFilterUpdaterOffsetMinutes;

    public final long configurationUpdaterIntervalMinutes;
    public final long configurationUpdaterOffsetMinutes;

    public static final long UPDATER_INTERVAL_MINUTES_DEBUG = 1;
    public static final long UPDATER_OFFSET_MINUTES_DEBUG = 3;
    public static final long ASK_UPDATE_INTERVAL_MS_DEBUG = 20000;

    public static final long UPDATER_INTERVAL_MINUTES_RELEASE = 8 * 60;
    public static final long UPDATER_OFFSET_MINUTES_RELEASE   = 4 * 60;
    /**
     * 8 * 60 * 60 * 1000 = 28,800,000 ms, computed in int arithmetic, which stays below
     * Integer.MAX_VALUE.
     */
    public static final long ASK_UPDATE_INTERVAL_MS_RELEASE = 8 * 60 * 60 * 1000; // 8 hours

    private static final String FIRMWARE_LAST_TIME_UPDATING = "firmware_last_time_updating";
    private static final String LAUNCHER_LAST_TIME_UPDATING = "launcher_last_time_updating";
    private static final String MEDIAAPP_LAST_TIME_UPDATING = "mediaapp_last_time_updating";
}
