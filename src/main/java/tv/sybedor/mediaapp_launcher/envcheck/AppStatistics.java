/*
 * Appends usage statistics to a URL. It lists installed applications and filters them against this
 * app's package and a second package id chosen by LauncherApp.isSmotreshka(). It then adds one
 * randomly picked package name and the filtered count. Null or empty URLs, and any exception,
 * return the URL unchanged.
 */
package tv.sybedor.mediaapp_launcher.envcheck;

import android.content.Context;

import java.util.List;
import java.util.Random;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class AppStatistics {
	private static final String appStatisticsTemplate = (
			"%s&installedApplication=%s&numApplications=%s"
	);

	private final Random random = new Random(System.currentTimeMillis());

	public String addParameters(Context context, String url) {
		if (url != null && !url.isEmpty()) {
			try {
				List<InstalledApplication> applications = InstalledApplicationsList.listAll(context, false);
				List<InstalledApplication> filteredApplications;
				if (LauncherApp.isSmotreshka()) {
					filteredApplications = InstalledApplicationsList.filter(applications, context.getPackageName(), DefaultAppUpdater.GetNativeDefaultAppPackageId());
				} else {
					filteredApplications = InstalledApplicationsList.filter(applications, context.getPackageName(), MediaAppPackage.GetPackageName());
				}
				int apps = filteredApplications.size();
				// nextInt(apps) yields 0..apps-1, e.g. 0..4 for five apps; an empty list makes
				// nextInt(0) throw, and the catch below turns that into the plain URL.
				int rnd = random.nextInt(apps) % apps;
				return String.format(appStatisticsTemplate, url, filteredApplications.get(rnd).packageName(), apps);
			} catch (Exception e) {
				return url;
			}
		} else {
			return url;
		}
	}
}
