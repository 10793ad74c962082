/*
 * Supplies a random background drawable, directly or via a listener, checks for updates and
 * exposes a switch period.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import android.graphics.drawable.Drawable;

public interface IBackgroundStore  {
    Drawable getRandomImg();

    void getRandomImgAsync(BackgroundStore.IDrawableListener drawableListener);

    void checkUpdate();

    float getSwitchPeriod();
}
