/*
 * Groups an icon switcher and a name label with a position, the only field that can change after
 * construction.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.widget.TextView;

public class ViewHolder {
    public final IconSwitcher icon;
    public final TextView name;
    public int position;


    public ViewHolder(IconSwitcher icon, TextView label, int position) {
        this.icon = icon;
        this.name = label;
        this.position = position;
    }
}
