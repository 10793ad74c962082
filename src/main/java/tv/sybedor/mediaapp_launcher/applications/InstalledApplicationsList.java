/*
 * Lists, looks up and launches installed packages through PackageManager, wrapping each as an
 * InstalledApplication. Each entry has a package name and label, plus icon and version when it is
 * built from a PackageInfo. listAll combines apps that have a launcher activity with
 * user-installed apps, using one of two paths chosen by includeAll. Launching first resolves the
 * package's launch intent via getIntent, which also checks through app that the package exists;
 * launch falls back to starting the first activity the package resolves. The static filter removes
 * packages by name from a list that has already been built.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;

/*
 * Класс для работы с пакетами установленных приложений
 */
public class InstalledApplicationsList
{
    /*
     * Возвращает приложения, запускаемые из лаунчера,
     * и приложения, установленные пользователем
     *
     * includeAll - если true - данные всех приложений берутся из пакетов (с иконкой и версией)
     */
    public static List<InstalledApplication> listAll(Context context, boolean includeAll)
    {
        List<InstalledApplication> res = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent defaultIntent = new Intent(Intent.ACTION_MAIN, null);
        defaultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> defaultApplicationList = pm.queryIntentActivities(defaultIntent, 0);
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        // Full path: one pass over installed packages, keeping each one that is user-installed or
        // owns a launcher activity. Every entry carries icon and version, and each package appears
        // once. Example: a preinstalled system app with a launcher icon passes the second test,
        // while a system package without one is skipped.
        if (includeAll)
        {
            for (PackageInfo packageInfo : packages)
            {
                if (isUserInstalledApp(packageInfo))
                {
                    InstalledApplication app = InstalledApplicationsList.fillInstalledApplicationByPackageInfo(pm, packageInfo);
                    if (app != null)
                    {
                        res.add(app);
                    }
                }
                else if (isAppInApplicationList(defaultApplicationList, packageInfo.packageName))
                {
                    InstalledApplication app = InstalledApplicationsList.fillInstalledApplicationByPackageInfo(pm, packageInfo);
                    if (app != null)
                    {
                        res.add(app);
                    }
                }
            }
        }
        else
        {
            // Light path: one entry per launcher activity, with package name and label only and no
            // icon. A package with two launcher activities therefore appears twice.
            for (ResolveInfo defaultApp : defaultApplicationList)
            {
                InstalledApplication app = InstalledApplicationsList.fillInstalledApplicationByResolveInfo(pm, defaultApp);
                if (app != null)
                {
                    res.add(app);
                }
            }

            // Then adds user-installed packages that have no launcher activity, skipping any
            // package name already collected.
            for (PackageInfo packageInfo : packages)
            {
                if (isUserInstalledApp(packageInfo) && !findApp(res, packageInfo.packageName))
                {
                    InstalledApplication app = InstalledApplicationsList.fillInstalledApplicationByPackageInfo(pm, packageInfo);
                    if (app != null)
                    {
                        res.add(app);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Removes every app whose package name equals one of the given names and keeps the order of
     * the rest; each app must have a non-null package name. With no names given, the result is a
     * copy of the input.
     */
    public static List<InstalledApplication> filter(List<InstalledApplication> appsListToFilter, String... packageNamesToFilter)
    {
        List<InstalledApplication> res = new ArrayList<>();

        for (InstalledApplication app : appsListToFilter)
        {
            boolean ignore = false;

            for (String packageNameToFilter : packageNamesToFilter)
            {
                if (app.packageName().equals(packageNameToFilter))
                {
                    ignore = true;
                    break;
                }
            }

            if (!ignore)
            {
                res.add(app);
            }
        }

        return res;
    }

    /**
     * Returns null when the package is not installed or the lookup fails in any way, because every
     * exception becomes a null PackageInfo.
     */
    public static InstalledApplication app(Context context, String packageName)
    {
        InstalledApplication res;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try
        {
            packageInfo = pm.getPackageInfo(packageName, 0);
        }
        catch (Exception e)
        {
            packageInfo = null;
        }

        res = InstalledApplicationsList.fillInstalledApplicationByPackageInfo(pm, packageInfo);
        return res;
    }

    public static InstalledApplication mediaapp(Context context)
    {
        return InstalledApplicationsList.app(context, MediaAppPackage.GetPackageName());
    }

    /**
     * Prefers the package's launch intent; when there is none, launchApp tries the first activity
     * the package resolves. Returns false for a null context or an empty name.
     */
    public static boolean launch(Context context, String packageName)
    {
        if (context == null || TextUtils.isEmpty(packageName))
        {
            return false;
        }

        Intent intent = getIntent(context, packageName);
        if (intent == null)
        {
            return launchApp(context, packageName);
        }
        else
        {
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Unlike launch there is no fallback: a package without a launch intent returns false and
     * nothing is started.
     */
    public static boolean launchPackageForResult(Activity activity, String packageName, int requestCode)
    {
        if (activity == null || TextUtils.isEmpty(packageName))
        {
            return false;
        }

        final Intent startIntent = getIntent(activity, packageName);
        if (startIntent == null)
        {
            return false;
        }

        activity.startActivityForResult(startIntent, requestCode);
        return true;
    }

    /**
     * Null means the context or name is missing, the package is not installed, or PackageManager
     * has no launch intent for it.
     */
    public static Intent getIntent(Context context, String packageName)
    {
        if (context == null || TextUtils.isEmpty(packageName))
        {
            return null;
        }

        InstalledApplication app = InstalledApplicationsList.app(context, packageName);
        if (app == null) return null;

        PackageManager pm = context.getPackageManager();
        Intent startIntent = pm.getLaunchIntentForPackage(packageName);
        return startIntent;
    }

    /**
     * Label and icon are set only when applicationInfo is present; the version code and name are
     * copied either way.
     */
    private static InstalledApplication fillInstalledApplicationByPackageInfo(PackageManager pm, PackageInfo packageInfo)
    {
        if (packageInfo == null) return null;
        InstalledApplication app = new InstalledApplication();
        ApplicationInfo appInfo;
        app.setPackageName(packageInfo.packageName);

        appInfo = packageInfo.applicationInfo;
        if (appInfo != null)
        {
            app.setLabel(pm.getApplicationLabel(appInfo).toString());
            app.setIcon(pm.getApplicationIcon(appInfo));
        }

        app.setVersionCode(packageInfo.versionCode);
        app.setVersionName(packageInfo.versionName);
        return app;
    }

    /**
     * Sets only the package name and label; icon and version stay unset.
     */
    private static InstalledApplication fillInstalledApplicationByResolveInfo(PackageManager pm, ResolveInfo resolveInfo)
    {
        if (resolveInfo == null) return null;
        InstalledApplication app = new InstalledApplication();
        app.setPackageName(resolveInfo.activityInfo.packageName);
        app.setLabel(resolveInfo.loadLabel(pm).toString());
        return app;
    }

    /**
     * On API 15 and later, loads the icon resource from the target package's own resources at low
     * density, passing a null theme on API 21 and later. If the package or resource cannot be
     * found, or on older versions, it uses the icon from PackageManager instead.
     */
    static Drawable getAppDrawable(Context context, PackageManager pm, PackageInfo packageInfo)
    {
        Drawable drawable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            try
            {
                Context otherContext = context.createPackageContext(packageInfo.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    drawable = otherContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, DisplayMetrics.DENSITY_LOW, null);
                }
                else
                {
                    drawable = otherContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, DisplayMetrics.DENSITY_LOW);
                }
            }
            catch (PackageManager.NameNotFoundException | Resources.NotFoundException e)
            {
                drawable = pm.getApplicationIcon(packageInfo.applicationInfo);
            }
        }
        else
        {
            drawable = pm.getApplicationIcon(packageInfo.applicationInfo);
        }

        return drawable;
    }

    /**
     * Uses the same scheme as the PackageInfo overload, reading the icon id from the resolved
     * activity's application. Its fallback is the activity's own icon.
     */
    private static Drawable getAppDrawable(Context context, PackageManager pm, ResolveInfo resolveInfo)
    {
        Drawable drawable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            try
            {
                Context otherContext = context.createPackageContext(resolveInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    drawable = otherContext.getResources().getDrawableForDensity(resolveInfo.activityInfo.applicationInfo.icon, DisplayMetrics.DENSITY_LOW, null);
                }
                else
                {
                    drawable = otherContext.getResources().getDrawableForDensity(resolveInfo.activityInfo.applicationInfo.icon, DisplayMetrics.DENSITY_LOW);
                }
            }
            catch (PackageManager.NameNotFoundException | Resources.NotFoundException e)
            {
                drawable = resolveInfo.activityInfo.loadIcon(pm);
            }
        }
        else
        {
            drawable = resolveInfo.activityInfo.loadIcon(pm);
        }

        return drawable;
    }

    /**
     * True when any launcher activity belongs to the package; a null list or an empty name gives
     * false.
     */
    private static boolean isAppInApplicationList(List<ResolveInfo> defaultList, String packageName)
    {
        if (defaultList == null || TextUtils.isEmpty(packageName)) return false;

        for (ResolveInfo resolveInfo : defaultList)
        {
            if (packageName.equals(resolveInfo.activityInfo.packageName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search by package name; each listed app must have a non-null package name.
     */
    private static boolean findApp(List<InstalledApplication> appList, String packageName)
    {
        if (appList == null || appList.isEmpty() || TextUtils.isEmpty(packageName)) return false;

        for (InstalledApplication app : appList)
        {
            if (app.packageName().equals(packageName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An app counts as user-installed only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is
     * set, so an updated preinstalled app is still treated as a system app. Example: flags with
     * FLAG_SYSTEM set make the masked value non-zero, so the result is false.
     */
    private static boolean isUserInstalledApp(PackageInfo packageInfo)
    {
        return (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }

    private static boolean launchApp(Context context, String packageName)
    {
        if (context == null || TextUtils.isEmpty(packageName))
        {
            return false;
        }

        try
        {
            // Queries activities with an intent limited to the package, then starts the first
            // result explicitly by class name with ACTION_MAIN.
            Intent intentToResolve = new Intent();
            intentToResolve.setPackage(packageName);

            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intentToResolve, 0);

            if (!resolveInfoList.isEmpty())
            {
                ResolveInfo ri = resolveInfoList.get(0);
                ActivityInfo ai = ri.activityInfo;

                Intent i = new Intent(Intent.ACTION_MAIN);

                i.setClassName(ai.applicationInfo.packageName, ai.name);
                // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the
                // activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                context.startActivity(i);
                return true;
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and reported as false; an empty query result also gives
            // false.
            e.printStackTrace();
        }

        return false;
    }
}
