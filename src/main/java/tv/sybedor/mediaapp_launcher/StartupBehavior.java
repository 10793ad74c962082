/*
 * Decides what happens when the main activity starts. If LauncherApp.isSmotreshka() is false, it
 * only marks the activity ready. Otherwise it records this launcher's package through
 * MediaAppData. Then, once per instance, it reads the stored startup behavior and either shows the
 * home screen or launches the media app for a result.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.text.TextUtils;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.MediaAppData;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class StartupBehavior {
    public void setIsNeedProcessStartupBehavior(boolean isNeedProcess)
    {
        // The flag can only be changed on the Smotreshka path; otherwise the call is ignored.
        if (LauncherApp.isSmotreshka() == false) {
            return;
        }
        m_isNeedProcessStartupBehavior = isNeedProcess;
    }

    public void process(MainActivity mainActivity) {
        if (LauncherApp.isSmotreshka() == false) {
            mainActivity.setReadyState();
            return;
        }

        insertLauncherInfo(mainActivity);

        if (getIsNeedProcessStartupBehavior()) {
            MediaAppData mediaAppData = new MediaAppData(mainActivity);
            String behavior = mediaAppData.getStartupBehavior();
            // A null or empty value, "homescreen", or any unrecognised value all end in
            // setReadyState.
            if (TextUtils.isEmpty(behavior) || behavior.equals(STARTUP_BEHAVIOR_HOMESCREEN)) {
                mainActivity.setReadyState();
            }
            else if (behavior.equals(STARTUP_BEHAVIOR_LAUNCH_MAIN_APP)) {
                // Request code 1 comes back with the activity result, and setReadyState is not
                // called on this path.
                InstalledApplicationsList.launchPackageForResult(mainActivity, MediaAppPackage.GetPackageName(), LAUNCH_MAIN_APP_REQUEST_CODE);
            }
            else {
                mainActivity.setReadyState();
            }
            // Cleared after every branch, so a later process call on this instance goes straight
            // to setReadyState.
            setIsNeedProcessStartupBehavior(false);
        }
        else {
            mainActivity.setReadyState();
        }
    }

    public void insertLauncherInfo(Context context) {
        if (context == null) {
            return;
        }
        if (LauncherApp.isSmotreshka() == false) {
            return;
        }
        MediaAppData mediaAppData = new MediaAppData(context);
        mediaAppData.insertLauncherInfo(LAUNCHER_PACKAGE_ID, SelfPackage.PACKAGE);
    }

    private boolean getIsNeedProcessStartupBehavior() {
        if (LauncherApp.isSmotreshka() == false) {
            return false;
        }
        return m_isNeedProcessStartupBehavior;
    }

    private boolean m_isNeedProcessStartupBehavior = true;

    public static final int LAUNCH_MAIN_APP_REQUEST_CODE = 1;

    private static final String STARTUP_BEHAVIOR_HOMESCREEN = "homescreen";
    private static final String STARTUP_BEHAVIOR_LAUNCH_MAIN_APP = "launch_main_app";

    private static final String LAUNCHER_PACKAGE_ID = "launcher_package_id";
}
