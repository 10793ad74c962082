/*
 * Implements IAssetLoader on top of an Android AssetManager. Each method opens the asset with
 * try-with-resources, so the stream is closed on success and on failure. Errors are not thrown to
 * the caller. Strings fall back to "", bytes and drawables to null, and listings to an empty
 * array.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.sybedor.mediaapp_launcher.FileUtilities;

public class AssetLoader implements IAssetLoader {

    private final AssetManager assetManager;

    public AssetLoader(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    @Override
    public String getStringData(String pathTo) {
        // If opening or reading fails, the caller gets this empty string.
        String stringData = "";
        try (InputStream inputStream = assetManager.open(pathTo) ) {
            stringData = FileUtilities.inputStreamToString(inputStream);
        } catch (IOException e) {
            //TODO: log
        }
        return stringData;
    }

    @Override
    public byte[] getByteData(String pathTo) {
        byte[] outputBytes = null;

        // A null or empty path returns null without touching the AssetManager.
        if (pathTo == null || pathTo.isEmpty()) {
            return null;
        }

        // Reads in chunks of up to 65536 bytes, appending only numRead bytes each time, so a short
        // final read adds no stale buffer bytes.
        byte[] buffer = new byte[1024 * 64];

        try (InputStream inputStream = assetManager.open(pathTo);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            int numRead;
            while ((numRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, numRead);
            }
            // The array is built only after the loop finishes, so any failure part-way through
            // returns null, never partial data.
            outputBytes = outputStream.toByteArray();
        } catch (Exception ignore) {
        }

        return outputBytes;
    }

    @Override
    public Drawable createDrawable(String pathTo) {
        Drawable drawable = null;
        try (InputStream inputStream = assetManager.open(pathTo) ) {
            // Returns null if the stream cannot be decoded or the asset cannot be opened.
            drawable = Drawable.createFromStream(inputStream, null);
        } catch (IOException e) {
            //TODO: log
        }
        return drawable;
    }

    @Override
    public String[] getListAssets(String pathTo) {
        String[] nameAssets;
        try {
            nameAssets = assetManager.list(pathTo);
        } catch (IOException e) {
            // A failed listing gives an empty array, so callers can iterate without a null check.
            nameAssets = new String [] {};
        }
        return nameAssets;
    }
}
