/*
 * Supplies a Resources object whose getString first tries a companion string named after the
 * requested entry plus a fixed suffix, formats it with the default app's label, and falls back to
 * the normal string when that yields nothing. SetActivity must be called before SetResources,
 * which builds the object from the activity's assets, display metrics and configuration.
 * GetResources returns null before SetResources and after ResetResources.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import tv.sybedor.mediaapp_launcher.common.ResourceHelper;

public class DefaultAppResourcesCreator {

    private DefaultAppResources m_defaultAppResources;
    private MainActivity m_activity;

    public void SetActivity(MainActivity activity) {
        m_activity = activity;
    }

    public void SetResources() {
        m_defaultAppResources = new DefaultAppResources(
            m_activity.getAssets(),
            m_activity.getResources().getDisplayMetrics(),
            m_activity.getResources().getConfiguration(),
            m_activity
        );
    }

    public void ResetResources() {
        m_defaultAppResources =  null;
    }

    public DefaultAppResources GetResources() {
        return m_defaultAppResources;
    }

    static class DefaultAppResources extends android.content.res.Resources {

        private static final String STRING_RESOURCE_POSTFIX = "_default_app";

        private final MainActivity m_activity;

        public DefaultAppResources(AssetManager assets, DisplayMetrics metrics, Configuration config, MainActivity activity) {
            super(assets, metrics, config);
            m_activity = activity;
        }

        @Override
        public String getString(int id) throws NotFoundException {
            // The entry name comes from the activity's own resources, so for an id whose entry is
            // "title" the lookup name becomes "title_default_app".
            String name = m_activity.getResources().getResourceEntryName(id) + STRING_RESOURCE_POSTFIX;
            String value = getStringResourceByName(name);
            if (TextUtils.isEmpty(value)) {
                value = super.getString(id);
            }

            return value;
        }

        /**
         * Returns an empty string for an empty name, a missing resource, or any exception such as
         * a format error, and each of those cases makes getString fall back.
         */
        private String getStringResourceByName(String resourceName) {
            if (resourceName.isEmpty()) {
                return "";
            }

            try {
                String format = ResourceHelper.getStringResourceByName(m_activity, resourceName, "string");
                if (TextUtils.isEmpty(format)) {
                    return "";
                }

                return String.format(format, m_activity.getDefaultAppUpdater().GetLabel());
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

    }
}
