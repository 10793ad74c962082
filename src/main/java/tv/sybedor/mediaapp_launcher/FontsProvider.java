/*
 * Maps each of three font kinds to a Lato asset path and loads typefaces lazily from the app's
 * assets. Each loaded typeface is cached by path, so repeated requests reuse one instance. Load
 * failures fall back to the platform default typeface.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontsProvider {

    public enum FontType {BASE, BASE_THIN, REGULAR}

    private final Map<FontType, String> fontPathMap;
    /**
     * Keyed by path rather than font type, so types sharing a path would share one cached
     * typeface.
     */
    private final Map<String, Typeface> typefaceMap;
    private final AssetManager assetManager;

    public FontsProvider(Context context) {
        assetManager = context.getAssets();
        fontPathMap = new HashMap<>();
        typefaceMap = new HashMap<>();

        fontPathMap.put(FontType.BASE, "fonts/Lato_Regular.ttf");
        fontPathMap.put(FontType.BASE_THIN, "fonts/Lato-Thin.ttf");
        fontPathMap.put(FontType.REGULAR, "fonts/Lato_Medium.ttf");
    }

    public Typeface getFont(FontType fontType) {
        if (fontPathMap.containsKey(fontType)) {
            String path = fontPathMap.get(fontType);
            if (typefaceMap.containsKey(path)) {
                return typefaceMap.get(path);
            } else {
                Typeface typeface = createFont(assetManager, path);
                typefaceMap.put(path, typeface);
                return typeface;
            }
        }

        return Typeface.DEFAULT;
    }

    private Typeface createFont(AssetManager assetManager, String path) {
        if (path == null || path.isEmpty())
            return Typeface.DEFAULT;

        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(assetManager, path);
        } catch (RuntimeException e) {
            typeface = Typeface.DEFAULT;
        }

        return typeface;
    }

}
