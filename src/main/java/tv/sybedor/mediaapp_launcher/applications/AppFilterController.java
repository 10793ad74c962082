/*
 * Holds the current application filter and enabled-apps list, first read from files in the
 * settings root folder. It replaces the filter with one downloaded from the settings URLs and
 * checked against a signature. Downloads run on the io scheduler with a timeout and retries. A
 * verified filter is written back to the same file with its signature, so the next construction
 * starts from it. updateAtFirstTime defers one download until the network observer first reports a
 * connection, and releaseResources cancels that wait. The filter's black list feeds uninstallApps,
 * which removes installed packages with pm or through the system uninstall dialog.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.signature_tool.SignatureChecker;

/**
 * Keeps the signed app filter (white list, black list, show other) from the update server,
 * and the enabled apps, and uninstalls the black-listed apps.
 */
public class AppFilterController {
    private static final String TAG = AppFilterController.class.getSimpleName();

    private final Settings settings;
    private final AssetLoader assetLoader;
    private final BaseLoader loader;
    private final SignatureChecker signatureChecker;
    /**
     * Volatile because loadAppFilter replaces the filter on an io thread while the getters read it
     * from other threads.
     */
    private volatile ApplicationsFilter applicationsFilter;
    private volatile EnabledApps enabledApps;
    private Disposable connectionSubscription;

    public AppFilterController(Settings settings, AssetLoader assetLoader, BaseLoader loader, SignatureChecker signatureChecker) {
        this.settings = settings;
        this.assetLoader = assetLoader;
        this.loader = loader;
        this.signatureChecker = signatureChecker;
        applicationsFilter = ApplicationsFilter.createFromFile(new File(settings.rootFolder, settings.APP_FILTER_FILE_NAME));
        enabledApps = EnabledApps.createFromFile(new File(settings.rootFolder, settings.ENABLED_APPS_FILE_NAME));
    }

    public ApplicationsFilter getApplicationFilter() {
        return applicationsFilter;
    }

    public EnabledApps getEnabledApps() {
        return enabledApps;
    }

    /** Waits for the network and updates the filter once. */
    public void updateAtFirstTime(Context context, NetworkStateObserver networkStateObserver) {
        // Disposes any earlier wait first, so repeated calls leave at most one pending
        // subscription.
        releaseResources();
        connectionSubscription = networkStateObserver.getConnectionStatus()
                .filter(isConnected -> isConnected)
                .firstElement()
                .subscribe(isConnected -> updateAppFilter(context));
    }

    public void updateAppFilter(Context context) {
        // retry(n) resubscribes up to n times, so with ATTEMPTS_TO_UPDATE of 3 the load is tried
        // up to 3 times, each try limited to TIMEOUT_MS; success and failure are only logged.
        Completable.fromAction(this::loadAppFilter)
                .timeout(settings.TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retry(settings.ATTEMPTS_TO_UPDATE - 1)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Log.d(TAG, "app filter: " + applicationsFilter),
                        error -> Log.d(TAG, "app filter is not updated: " + error));
    }

    public void releaseResources() {
        if (connectionSubscription != null) {
            connectionSubscription.dispose();
            connectionSubscription = null;
        }
    }

    public void uninstallAppsFromBlacklist(Context context) {
        uninstallApps(context, applicationsFilter.getBlackList());
    }

    /**
     * Uninstalls the installed ones of the packages: with pm where the model installs with pm,
     * else through the system's uninstall dialog.
     */
    public static void uninstallApps(Context context, List<String> packageNames) {
        KnownDevices.AppInstallMethod method = KnownDevices.getAppInstallMethod();
        for (String packageName : packageNames) {
            // Packages that are not installed are skipped.
            if (InstalledApplicationsList.app(context, packageName) == null) continue;
            Log.d(TAG, "uninstall " + packageName);
            if (method == KnownDevices.AppInstallMethod.PACKAGE_INSTALLER) {
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                continue;
            }
            String command = "pm uninstall " + packageName;
            String[] commandLine = method == KnownDevices.AppInstallMethod.PM_INSTALL_WITH_SU
                    ? new String[] {"su", "-c", command}
                    : command.split(" ");
            // Each pm uninstall runs on the io scheduler without being awaited, so the loop
            // returns before the commands finish; only exceptions are logged.
            Completable.fromAction(() -> Runtime.getRuntime().exec(commandLine).waitFor())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> {}, error -> Log.e(TAG, "pm uninstall error: " + error));
        }
    }

    private void loadAppFilter() throws Exception {
        final byte[] signature = loader.loadData(settings.signatureUrl);
        final byte[] data = loader.loadData(settings.appFilterUrl);
        final byte[] publicKey = assetLoader.getByteData(settings.publicKey);
        // Both downloads must be non-null, and the signature must match the data under the bundled
        // public key; otherwise the IOException fails this attempt and leads to a retry.
        if (data == null || signature == null || !signatureChecker.verifySignature(data, publicKey, signature)) {
            throw new IOException("app filter signature is not valid");
        }
        // Parsing comes before any write, so if it throws, both files and the in-memory filter
        // stay unchanged.
        ApplicationsFilter filter = ApplicationsFilter.createFromJson(new String(data, StandardCharsets.UTF_8));
        writeFile(new File(settings.rootFolder, settings.APP_FILTER_FILE_NAME), data);
        writeFile(new File(settings.rootFolder, settings.SIGNATURE_FILE_NAME), signature);
        // The in-memory filter is swapped only after both files are written.
        applicationsFilter = filter;
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
