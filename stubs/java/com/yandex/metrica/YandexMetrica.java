// Stand-in for Yandex AppMetrica's YandexMetrica (the SDK and its service can't be had here):
// what the launcher reports goes to the log under the tag "AppMetrica".
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.yandex.metrica.profile.UserProfile;

import java.util.Map;

public class YandexMetrica {
    public static final String TAG = "AppMetrica";

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking");
    }

    public static void reportEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, "event " + eventName + " " + attributes);
    }

    public static void reportUserProfile(UserProfile profile) {
        Log.i(TAG, "profile " + profile.attributes);
    }
}
