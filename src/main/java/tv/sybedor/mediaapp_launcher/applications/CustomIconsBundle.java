/*
 * Maps package names to replacement icons bundled as app assets. All icons are loaded once in the
 * constructor and are only looked up after that. The asset custom_icons/custom_icons.json holds an
 * enable flag and an icons object that maps each package name to an icon file name; each icon is
 * decoded from custom_icons/drawable/<name>.png. A missing or malformed config leaves the map
 * empty, and hasIcon then returns false for every package.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.FileUtilities;

public class CustomIconsBundle
{
    private final Context context;

    private static final String CONF_FILE = "custom_icons/custom_icons.json";
    private static final String ICONS_PATH_TMPL = "custom_icons/drawable/%s.png";

    private static final String ENABLE_JSON_KEY = "enable";
    private static final String ICONS_JSON_KEY = "icons";

    private final Map<String, Drawable> customIcons;

    public CustomIconsBundle(Context context)
    {
        this.context = context;
        this.customIcons = createIconMap();
    }

    public boolean hasIcon(String applicationPackage)
    {
        if (applicationPackage == null || customIcons.isEmpty()) return false;
        return customIcons.containsKey(applicationPackage);
    }

    public Drawable getIcon(String applicationPackage)
    {
        return applicationPackage == null ? null : customIcons.get(applicationPackage);
    }

    /**
     * Entries are added as they load, so an error partway through keeps the icons already added
     * and drops the rest. Example: icons {"a": "tv"} loads custom_icons/drawable/tv.png under key
     * a. An icon that fails to load comes back as null and is skipped without stopping the loop.
     */
    private Map<String, Drawable> createIconMap()
    {
        Map<String, Drawable> res = new HashMap<>();
        AssetManager assetManager = context.getAssets();
        try
        {
            InputStream in = assetManager.open(CONF_FILE);
            try
            {
                String json = FileUtilities.inputStreamToString(in);
                JSONObject confJson = new JSONObject(json);
                boolean enable = confJson.getBoolean(ENABLE_JSON_KEY);
                // When enable is false, the icons object is never read, even if it is present.
                if (!enable) return res; // ICONS DISABLED

                JSONObject icons = confJson.getJSONObject(ICONS_JSON_KEY);
                Iterator<String> keys = icons.keys();
                while (keys.hasNext())
                {
                    String packageName = keys.next();
                    String iconName = icons.getString(packageName);
                    Drawable iconDrawable = createDrawable(assetManager, String.format(ICONS_PATH_TMPL, iconName), iconName);
                    if (packageName != null && !packageName.isEmpty() && iconDrawable != null)
                    {
                        res.put(packageName, iconDrawable);
                    }
                }
            }
            finally
            {
                if (in != null)in.close();
            }
        }
        catch (IOException | JSONException | NullPointerException e)
        {
            // missing or broken config: no custom icons
        }
        return res;
    }

    /**
     * Returns null when the asset cannot be opened or read. Drawable.createFromStream also returns
     * null for data it cannot decode, and the caller drops both cases.
     */
    private Drawable createDrawable(AssetManager assetManager, String path, String iconName)
    {
        try
        {
            InputStream inputStream = assetManager.open(path);
            Drawable res = null;
            try
            {
                res = Drawable.createFromStream(inputStream, iconName);
                return res;
            }
            finally
            {
                if (inputStream != null) inputStream.close();
            }
        }
        catch (IOException | NullPointerException e)
        {
            // icon asset missing or unreadable
        }

        return null;
    }
}
