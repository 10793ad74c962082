/*
 * Holds an ordered list of the package names the user has enabled and restricts application lists
 * to them. The list comes from a JSON array of strings, read from a file or passed as text, or
 * from a list of applications. An empty list means no restriction, not that nothing is shown.
 */
package tv.sybedor.mediaapp_launcher.applications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EnabledApps
{
    private List<String> enabledApps;

    /**
     * A null or missing file, an I/O error, or text that is not a JSON array all produce an empty
     * instance, which filter treats as allowing every app.
     */
    public static EnabledApps createFromFile(File previousApplicationsFile)
    {
        if (previousApplicationsFile == null || !previousApplicationsFile.exists())
        {
            return new EnabledApps();
        }

        try
        {
            FileReader fileReader = new FileReader(previousApplicationsFile);
            try
            {
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try
                {
                    StringBuilder previousSettingsJson = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        previousSettingsJson.append(line);
                    }
                    return EnabledApps.createFromJson(previousSettingsJson.toString());
                }
                finally
                {
                    bufferedReader.close();
                }
            }
            finally
            {
                fileReader.close();
            }
        }
        catch (IOException | JSONException e)
        {
            return new EnabledApps();
        }
    }

    /**
     * Entries are kept in array order, duplicates included; a payload that is not an array throws
     * JSONException.
     */
    public static EnabledApps createFromJson(String json) throws JSONException
    {
        EnabledApps res = new EnabledApps();
        JSONArray jsonApplications = new JSONArray(json);
        for (int i = 0; i < jsonApplications.length(); i++)
        {
            String appPackage = jsonApplications.getString(i);
            res.enabledApps.add(appPackage);
        }
        return res;
    }

    public EnabledApps()
    {
        enabledApps = new ArrayList<>();
    }

    /**
     * Records each distinct non-null package name once, in first-seen order; the argument must not
     * be null. Example: apps with packages a, b, a give [a, b].
     */
    public EnabledApps(List<InstalledApplication> enabledApps)
    {
        this.enabledApps = new ArrayList<>();

        for (InstalledApplication app : enabledApps)
        {
            String packageName = app.packageName();
            if (packageName != null && !this.enabledApps.contains(packageName))
            {
                this.enabledApps.add(packageName);
            }
        }
    }

    /**
     * Example: enabled [a] and source [a, b] give [a]; a null or empty source gives a new empty
     * list.
     */
    public List<InstalledApplication> filter(List<InstalledApplication> sourceApplications)
    {
        List<InstalledApplication> res = new ArrayList<>();
        if (sourceApplications == null || sourceApplications.isEmpty()) return res;
        // Returns the caller's own list, not a copy, so later changes to the result also change
        // the source.
        if (enabledApps.isEmpty()) return sourceApplications;

        for (InstalledApplication sourceApp : sourceApplications)
        {
            String packageName = sourceApp.packageName();
            if (packageName != null && enabledApps.contains(packageName))
            {
                res.add(sourceApp);
            }
        }

        return res;
    }

    @Override
    public String toString()
    {
        return enabledApps.toString();
    }

    /**
     * Depends on order, like the list it compares.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnabledApps that = (EnabledApps)o;

        return enabledApps.equals(that.enabledApps);
    }

    @Override
    public int hashCode()
    {
        return enabledApps.hashCode();
    }
}
