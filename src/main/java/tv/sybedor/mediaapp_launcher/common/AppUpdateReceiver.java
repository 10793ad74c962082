/*
 * Listens for package install, change, replace and remove broadcasts and passes them on to
 * subscribers. onReceive takes the package name from the intent data URI and deletes any
 * downloaded install file for that package. It then publishes an AppUpdateReport through a
 * BehaviorSubject, which getChanges exposes. A replaced settings package is also launched when the
 * installer's flag asks for it; otherwise the flag is set so the next replacement launches it.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.app_settings.SettingsAppInstaller;
import tv.sybedor.mediaapp_launcher.app_updater.AppConfiguration;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class AppUpdateReceiver extends BroadcastReceiver {

    public static class AppUpdateReport {
        public final String action;
        public final String packageId;
        public AppUpdateReport(String action, String packageId) {
            this.action = action;
            this.packageId = packageId;
        }
    }

    private static final String TAG = AppUpdateReceiver.class.getName();

    /**
     * A BehaviorSubject replays the latest report to each new subscriber, so a late subscriber
     * still sees the most recent change. Before the first broadcast, subscribers receive nothing.
     */
    private final BehaviorSubject<AppUpdateReport> updateSubj;

    public AppUpdateReceiver() {
        updateSubj = BehaviorSubject.create();
    }

    public Observable<AppUpdateReport> getChanges() {
        return updateSubj;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        // getPackageId returns "" rather than null when the intent has no data, so the isEmpty and
        // equals calls below cannot throw.
        String changedPackage = getPackageId(intent);

        Log.d(TAG, "action: " + action + ", packageId: "   + (changedPackage.isEmpty() ? "null" : changedPackage));

        switch (action) {
            case Intent.ACTION_PACKAGE_REPLACED:
                if (changedPackage.equals("tv.n3.stb_settings")) {
                    SettingsAppInstaller installer = ((LauncherApp) context.getApplicationContext()).getSettingsAppInstaller();
                    // When the flag is already set, the settings app is launched and the flag is
                    // left set. When it is clear, it is only set, so that replacement does not
                    // launch anything.
                    if (installer.getIsNeedLaunchSettingsApp()) {
                        launchSettingsPackage(context);
                    } else {
                        installer.setIsNeedLaunchSettingsApp(true);
                    }
                }
            // There is no break above, so a replaced package also runs the delete-and-report steps
            // of an added or changed one.
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_CHANGED:
                deleteDownloadedFileByPackageName(context, changedPackage);
                updateSubj.onNext(new AppUpdateReport(action, changedPackage));
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                deleteDownloadedFileByPackageName(context, changedPackage);
                updateSubj.onNext(new AppUpdateReport(action, changedPackage));
                break;
        }
    }

    private static String getPackageId(Intent intent) {
        if (intent != null && intent.getData() != null) {
            // For a package URI such as "package:com.example.app", the scheme-specific part is the
            // bare package name "com.example.app".
            return intent.getData().getEncodedSchemeSpecificPart();
        } else {
            return "";
        }
    }

    private static void launchSettingsPackage(Context context) {
        if (context == null) return;

        final String applicationId = "tv.n3.stb_settings";
        Intent intent = InstalledApplicationsList.getIntent(context, applicationId);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    private static void deleteDownloadedFileByPackageName(Context context, String changedPackage ) {
        // An empty package id, from an intent without data, is skipped here.
        if (context == null || TextUtils.isEmpty(changedPackage)) return;

        // Files are deleted only in the isSmotreshka build, and never for the native default app
        // package.
        if (LauncherApp.isSmotreshka() && !changedPackage.equals(DefaultAppUpdater.GetNativeDefaultAppPackageId())){
            AppConfiguration.DeleteDownloadedFileByPackageName(context, changedPackage);
        }
    }

}
