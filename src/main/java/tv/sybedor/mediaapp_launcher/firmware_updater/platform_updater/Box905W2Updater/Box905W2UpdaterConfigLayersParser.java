/*
 * Reads a JSON asset bundled with the app and turns it into a list of layer descriptions, each a
 * texture string plus start and end X and Y coordinates. getLayerParams opens the asset through
 * the context's AssetManager, takes the array stored under the first key of the top-level object,
 * and builds one LayerParams per element. Any failure yields an empty list rather than a partial
 * one.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.Utils;

public class Box905W2UpdaterConfigLayersParser {
    private final Context m_context;
    private static final String PATH_TO_CONFIG_FILE = "box905w2updater/config_layers.json";

    public Box905W2UpdaterConfigLayersParser(Context context) {
        this.m_context = context;
    }

    public List<LayerParams> getLayerParams() {
        // Without a context there is no AssetManager to read from, so an empty list is returned.
        if (m_context == null) {
            return new ArrayList<>();
        }
        AssetManager assetManager = m_context.getAssets();
        List<LayerParams> layerParamsList = new ArrayList<>();
        try (InputStream inputStream = assetManager.open(PATH_TO_CONFIG_FILE)) {
            String jsonFile = FileUtilities.inputStreamToString(inputStream);
            if (TextUtils.isEmpty(jsonFile)) {
                return new ArrayList<>();
            }
            JSONObject jsonMainArray = new JSONObject(jsonFile);
            Iterator<?> keys = jsonMainArray.keys();
            // Only the key the iterator yields first is read. With no keys at all, next() throws
            // and the catch below returns an empty list.
            JSONArray jsonSubArray = jsonMainArray.getJSONArray((String) keys.next());
            for (int i = 0; i < jsonSubArray.length(); i++) {
                LayerParams layerParams = new LayerParams();
                JSONObject element = jsonSubArray.getJSONObject(i);
                layerParams.texture = element.getString("texture");

                // Only the first entry from extractNumbers is parsed. An empty result leaves the
                // field at its default of 0.
                List<String> startPositionY = Utils.extractNumbers(element.getString("start_position_y"));
                if (!startPositionY.isEmpty()) {
                    layerParams.startPositionY = Integer.parseInt(startPositionY.get(0));
                }
                List<String> endPositionY = Utils.extractNumbers(element.getString("end_position_y"));
                if (!endPositionY.isEmpty()) {
                    layerParams.endPositionY = Integer.parseInt(endPositionY.get(0));
                }
                List<String> startPositionX = Utils.extractNumbers(element.getString("start_position_x"));
                if (!startPositionX.isEmpty()) {
                    layerParams.startPositionX = Integer.parseInt(startPositionX.get(0));
                }
                List<String> endPositionX = Utils.extractNumbers(element.getString("end_position_x"));
                if (!endPositionX.isEmpty()) {
                    layerParams.endPositionX = Integer.parseInt(endPositionX.get(0));
                }
                layerParamsList.add(layerParams);
            }
        } catch (Exception e) {
            // A missing key or an unparsable number in any element discards the elements already
            // built, not just the bad one.
            e.printStackTrace();
            return new ArrayList<>();
        }
        return layerParamsList;
    }

    /**
     * Mutable holder filled field by field by getLayerParams. Each coordinate stays 0 when its
     * string yields no number.
     */
    public static class LayerParams {
        public String texture = "";
        public int startPositionY = 0;
        public int endPositionY = 0;
        public int startPositionX = 0;
        public int endPositionX = 0;
    }
}
