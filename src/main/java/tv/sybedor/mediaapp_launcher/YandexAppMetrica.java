/*
 * Forwards analytics events to static methods of a helper class that is found by name at run time,
 * so this code builds and runs whether or not that class is present. Each call looks up the class
 * and the method again and invokes the method with no instance. Any exception is printed and
 * swallowed, including a missing class or method or an error thrown inside the helper.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;

import java.lang.reflect.Method;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;

public class YandexAppMetrica {
    /**
     * Returns true only when the helper call finished without throwing. A null context returns
     * false before any lookup.
     */
    public static boolean sendEventInstalledApps(Context context) {
        if (context == null) return false;
        boolean success = false;
        try {
            Class<?> helperClass = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method method = helperClass.getMethod("sendEventInstalledApps", Context.class);
            method.invoke(null, context);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Does nothing when either argument is null. Failures are not reported to the caller.
     */
    public static void sendEventAppSession(Context context, InstalledApplication app) {
        if (context == null || app == null) return;
        try {
            Class<?> helperClass = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method method = helperClass.getMethod("sendEventAppSession", Context.class, InstalledApplication.class);
            method.invoke(null, context, app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no context, so there is no null check before the lookup.
     */
    public static void sendEventOpenAboutScreen() {
        try {
            Class<?> helperClass = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method method = helperClass.getMethod("sendEventOpenAboutScreen");
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendEventProfileAttributes(Context context) {
        if (context == null) return;
        try {
            Class<?> helperClass = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method method = helperClass.getMethod("sendEventProfileAttributes", Context.class);
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
