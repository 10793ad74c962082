/*
 * Delivers a loaded icon to the row it was requested for, dropping it when the holder is null or
 * its position no longer equals the position captured at construction.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.graphics.drawable.Drawable;

public class IconLoaderListener
{
    private final ViewHolder vh;
    private final int position;

    public IconLoaderListener(ViewHolder vh, int position)
    {
        this.vh = vh;
        this.position = position;
    }

    public void showIcon(Drawable icon)
    {
        if (vh != null && vh.position == this.position)
        {
            this.vh.icon.setIcon(icon);
        }
    }

    public void showHighDpiIcon(Drawable icon)
    {
        if (vh != null && vh.position == this.position)
        {
            this.vh.icon.setHighDpiIcon(icon);
        }
    }
}
