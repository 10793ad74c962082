/*
 * Reports launcher analytics to AppMetrica through static methods. These send the list of
 * installed applications, a session event for one application, an about-screen event, and a user
 * profile of device, version, main-app and connection attributes. Each application is sent as a
 * map entry keyed by its package name, whose value is a nested map of version code (as a string),
 * version name and label. The class keeps no state, so callers decide when and how often each
 * report is sent.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.sybedor.mediaapp_launcher.about.domain.update.CurrentVersions;
import tv.sybedor.mediaapp_launcher.about.domain.update.DeviceInfo;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.network.ConnectionType;
import tv.sybedor.mediaapp_launcher.network.ConnectionTypeInfo;

public class YandexAppMetricaHelper {
    public static void sendEventInstalledApps(Context context) {
        // Context must be valid
        if (context == null) return;

        // Collect installed apps and report them
        List<InstalledApplication> allApps =
                AllApplications.getApplicationsList(context,
                        InstalledApplicationsList.listAll(context, true));
        // An empty list sends nothing rather than an empty installed_apps event.
        if (!allApps.isEmpty()) {
            Map<String, Object> reportData = new HashMap<>();
            // The map is keyed by package name, so if two entries share a package, the later one
            // overwrites the earlier.
            for(InstalledApplication app: allApps) {
                Map<String, Object> attrs = new HashMap<>();
                // The version code is turned into a string so that every attribute value has the
                // same type.
                attrs.put("version_code", Integer.toString(app.versionCode()));
                attrs.put("version_name", app.versionName());
                attrs.put("title", app.label());
                reportData.put(app.packageName(), attrs);
            }
            YandexMetrica.reportEvent("installed_apps", reportData);
        }
    }

    public static void sendEventAppSession(Context context, InstalledApplication app) {
        // Context and application must be valid
        if (context == null || app == null) return;

        // Send event
        Map<String, Object> reportData = new HashMap<>();
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("version_code", Integer.toString(app.versionCode()));
        attrs.put("version_name", app.versionName());
        attrs.put("title", app.label());
        // Unlike the installed-apps report, this map always holds exactly one package entry.
        reportData.put(app.packageName(), attrs);
        YandexMetrica.reportEvent("app_session", reportData);
    }

    public static void sendEventOpenAboutScreen() {
        // Send event
        YandexMetrica.reportEvent("open_about_screen");
    }

    public static void sendEventProfileAttributes(Context context) {
        // Context must be valid
        if (context == null) return;

        DeviceInfo deviceInfo = new DeviceInfo();
        CurrentVersions versions = new CurrentVersions(context);

        UserProfile.Builder builder = UserProfile.newBuilder();

        builder.apply(Attribute.customString("device_model").withValue(deviceInfo.getModel()));
        builder.apply(Attribute.customString("firmware_version").withValue(deviceInfo.getFirmwareVersion()));
        builder.apply(Attribute.customString("launcher_version").withValue(versions.getLauncherVersion()));

        // The main_app attributes are set only when the media application is found. Its version
        // comes from CurrentVersions, not from the returned application.
        InstalledApplication mediaApp = InstalledApplicationsList.mediaapp(context);
        if (mediaApp != null) {
            builder.apply(Attribute.customString("main_app").withValue(mediaApp.label()));
            builder.apply(Attribute.customString("main_app_version").withValue(versions.getMediaAppVersion()));
        }

        ConnectionTypeInfo connectionTypeInfo = new ConnectionTypeInfo(context);
        // Ethernet is checked first, so it wins if both links report connected. If neither does,
        // connection_type is left out of the profile.
        if (connectionTypeInfo.isEthernetConnected()) {
            builder.apply(Attribute.customString("connection_type").withValue(ConnectionType.ETHERNET.toString()));
        } else if (connectionTypeInfo.isWifiConnected()) {
            builder.apply(Attribute.customString("connection_type").withValue(ConnectionType.WIFI.toString()));
        }

        // The profile is built and sent once, after every attribute has been applied.
        YandexMetrica.reportUserProfile(builder.build());
    }
}
