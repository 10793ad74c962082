/*
 * Decides which installed applications a launcher shows, and in what order, from a white list, a
 * black list and a show-other flag. A filter is built from a JSON object, either read from a file
 * by createFromFile or given as text to createFromJson. The filter method puts white-listed apps
 * first and, when showOther is true, appends every other app that is not black-listed. The getters
 * return the two mutable lists themselves, so edits through them change later filtering, equality
 * and hashing.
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
import org.json.JSONObject;

public class ApplicationsFilter
{
    private final List<String> whiteList;
    private final List<String> blackList;
    private boolean showOther;

    private static final String WHITE_LIST_KEY = "white_list";
    private static final String BLACK_LIST_KEY = "black_list";
    private static final String SHOW_OTHER_KEY = "show_other";

    /**
     * Concatenates the file's lines without separators and parses the result. A null file
     * (NullPointerException), a missing or unreadable file, or any missing key all fall back to
     * the default filter, so this never returns null.
     */
    public static ApplicationsFilter createFromFile(File applicationsFilterConf)
    {
        try
        {
            FileReader fileReader = new FileReader(applicationsFilterConf);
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
                    return ApplicationsFilter.createFromJson(previousSettingsJson.toString());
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
        catch (IOException | JSONException | NullPointerException e)
        {
            return new ApplicationsFilter();
        }
    }

    /**
     * Expects an object with white_list and black_list arrays of strings and a show_other boolean.
     * A missing key or wrong type surfaces as a JSONException with a generic message, and the
     * original cause is dropped.
     */
    public static ApplicationsFilter createFromJson(String json) throws JSONException
    {
        ApplicationsFilter res = new ApplicationsFilter();
        try
        {
            JSONObject obj = new JSONObject(json);

            JSONArray whiteList = obj.getJSONArray(WHITE_LIST_KEY);
            if (whiteList != null)
            {
                for (int i = 0; i < whiteList.length(); i++)
                {
                    String app = whiteList.getString(i);
                    res.whiteList.add(app);
                }
            }

            JSONArray blackList = obj.getJSONArray(BLACK_LIST_KEY);
            if (blackList != null)
            {
                for (int i = 0; i < blackList.length(); i++)
                {
                    String app = blackList.getString(i);
                    res.blackList.add(app);
                }
            }

            res.showOther = obj.getBoolean(SHOW_OTHER_KEY);
            return res;
        }
        catch (JSONException | NullPointerException e)
        {
            throw new JSONException("json error");
        }
    }

    /**
     * In the default state both lists are empty and showOther is true, so filter returns all input
     * apps that have a package name, in their original order.
     */
    public ApplicationsFilter()
    {
        whiteList = new ArrayList<>();
        blackList = new ArrayList<>();
        showOther = true;
    }

    /**
     * Input order is kept within each pass, and duplicates in the input stay duplicated. Example:
     * input [a, b, c], white list [c], black list [b] and showOther true give [c, a]; with
     * showOther false the result is [c] alone. Apps with a null package name are never returned.
     */
    public List<InstalledApplication> filter(List<InstalledApplication> appsListToFilter)
    {
        List<InstalledApplication> res = new ArrayList<>();
        if (appsListToFilter == null) return res;

        for (InstalledApplication app : appsListToFilter)
        {
            String packageName = app.packageName();
            if (packageName != null && whiteList.contains(packageName))
            {
                res.add(app);
            }
        }

        // Without showOther the black list has no effect, because only white-listed apps have been
        // added.
        if (!showOther) return res;

        for (InstalledApplication app : appsListToFilter)
        {
            String packageName = app.packageName();
            if (packageName != null && !whiteList.contains(packageName) && !blackList.contains(packageName))
            {
                res.add(app);
            }
        }

        return res;
    }

    public List<String> getWhiteList()
    {
        return whiteList;
    }

    public List<String> getBlackList()
    {
        return blackList;
    }

    public boolean showOther()
    {
        return showOther;
    }

    public void setShowOther(boolean showOther)
    {
        this.showOther = showOther;
    }

    /**
     * Ignores showOther, so a filter with empty lists and showOther false counts as empty even
     * though it hides every app.
     */
    public boolean isEmpty()
    {
        return blackList.isEmpty() && whiteList.isEmpty();
    }

    /**
     * List equality depends on order, so the same names in a different order make two filters
     * unequal.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        ApplicationsFilter that = (ApplicationsFilter)other;

        if (showOther != that.showOther) return false;
        if (!whiteList.equals(that.whiteList)) return false;
        return blackList.equals(that.blackList);
    }

    @Override
    public int hashCode()
    {
        int result = whiteList.hashCode();
        result = 31 * result + blackList.hashCode();
        result = 31 * result + (showOther ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ApplicationsFilter{" +
                "whiteList=" + whiteList +
                ", blackList=" + blackList +
                ", showOther=" + showOther +
                '}';
    }
}
