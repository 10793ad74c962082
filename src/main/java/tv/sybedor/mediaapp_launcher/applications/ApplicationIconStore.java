/*
 * Caches application icons per package in two concurrent maps, a regular icon and a high-DPI one.
 * Both are filled on a single-thread executor, so all loads run in order off the main thread.
 * loadIcons creates the custom icon bundle and preloads every listed app. getIcon shows any cached
 * icon at once, then loads a missing one on the executor and posts the icons back to the main
 * thread. A package broadcast receiver drops a changed package's entries and reloads them.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the icons of the installed applications: the custom icon or the low-DPI icon at once,
 * then the high-DPI icon, loaded off the main thread and refreshed on package changes.
 */
public class ApplicationIconStore {
    private final Context context;
    private final PackageManager packageManager;
    private final Map<String, Drawable> icons = new ConcurrentHashMap<>();
    private final Map<String, Drawable> highDpiIcons = new ConcurrentHashMap<>();
    /**
     * Tasks queued after loadIcons run on this same thread after it, so they see the customIcons
     * it set.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CustomIconsBundle customIcons;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() == null) return;
            // The data URI of package broadcasts has the form package:<name>, so the
            // scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            icons.remove(packageName);
            highDpiIcons.remove(packageName);
            // After a removal the reload finds no package and stores nothing, unless a custom icon
            // exists for it.
            executor.execute(() -> loadIcon(packageName));
        }
    };

    public ApplicationIconStore(Context context) {
        this.context = context.getApplicationContext();
        this.packageManager = this.context.getPackageManager();
    }

    public void loadIcons() {
        executor.execute(() -> {
            customIcons = new CustomIconsBundle(context);
            for (InstalledApplication app : InstalledApplicationsList.listAll(context, true)) {
                loadIcon(app.packageName());
            }
        });
    }

    public void getIcon(ViewHolder vh, int position, String packageName) {
        IconLoaderListener listener = new IconLoaderListener(vh, position);
        Drawable icon = icons.get(packageName);
        listener.showIcon(icon);
        executor.execute(() -> {
            // A cached regular icon is reused; the high-DPI map is read after loading, so a fresh
            // load also supplies that icon.
            Drawable lowDpiIcon = icon != null ? icon : loadIcon(packageName);
            Drawable highDpiIcon = highDpiIcons.get(packageName);
            mainHandler.post(() -> {
                // Shows the loaded icon only when none was shown synchronously, which avoids a
                // second, identical update.
                if (icon == null) listener.showIcon(lowDpiIcon);
                if (highDpiIcon != null) listener.showHighDpiIcon(highDpiIcon);
            });
        });
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(packageReceiver);
    }

    // runs on the executor
    private Drawable loadIcon(String packageName) {
        if (packageName == null) return null;
        // Custom icons take priority and store no high-DPI icon, so getIcon then shows only the
        // custom one.
        if (customIcons != null && customIcons.hasIcon(packageName)) {
            Drawable icon = customIcons.getIcon(packageName);
            icons.put(packageName, icon);
            return icon;
        }
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            Drawable icon = InstalledApplicationsList.getAppDrawable(context, packageManager, packageInfo);
            icons.put(packageName, icon);
            highDpiIcons.put(packageName, packageManager.getApplicationIcon(packageInfo.applicationInfo));
            return icon;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
