/*
 * Reads bundled assets by path as a string, bytes, a drawable, or a directory listing.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.graphics.drawable.Drawable;

public interface IAssetLoader {

    String getStringData(String pathTo);

    byte[] getByteData(String pathTo);

    Drawable createDrawable(String pathTo);

    String[] getListAssets(String pathTo);

}
