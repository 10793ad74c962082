/*
 * Plain holder for one installed application's package name, label, icon and version data, filled
 * through its setters and read through same-named getters without the get prefix.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.graphics.drawable.Drawable;

/*
 * Класс описывает приложение, установленное в системе
 */
public class InstalledApplication
{
    /**
     * Package name
     */
    private String mPackageName;

    /**
     * User string for application
     */
    private String mLabel;

    private Drawable mIcon;

    /**
     * Starts at 0 and stays there until setVersionCode is called; the object fields stay null
     * until set, and no setter checks its argument.
     */
    private int mVersionCode = 0;

    private String mVersionName;

    public int versionCode()
    {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode)
    {
        mVersionCode = versionCode;
    }

    public String versionName()
    {
        return mVersionName;
    }

    public void setVersionName(String versionName)
    {
        mVersionName = versionName;
    }

    public String packageName()
    {
        return mPackageName;
    }

    public void setPackageName(String packageName)
    {
        mPackageName = packageName;
    }


    public String label()
    {
        return mLabel;
    }

    public void setLabel(String label)
    {
        mLabel = label;
    }

    public Drawable icon()
    {
        return mIcon;
    }

    public void setIcon(Drawable icon)
    {
        mIcon = icon;
    }

}
