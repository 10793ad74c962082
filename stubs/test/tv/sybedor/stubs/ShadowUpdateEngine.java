// Stand-in for the device's A/B update engine (android.os.UpdateEngine), which Robolectric lacks:
// applyPayload accepts a payload that lies inside the file the url names, then reports progress
// and completion to the bound callback on the main looper; anything else fails with ERROR.
package tv.sybedor.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import java.io.File;
import java.net.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {
    public static String lastPayloadUrl;
    private UpdateEngineCallback callback;
    private Handler handler;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        this.callback = callback;
        // A null handler means the main looper here; Android's UpdateEngine then calls back on its
        // binder thread.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        return true;
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback) {
        return bind(callback, null);
    }

    @Implementation
    protected boolean unbind() {
        callback = null;
        return true;
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        lastPayloadUrl = url;
        File file = new File(URI.create(url));
        boolean valid = file.isFile() && offset > 0 && size > 0 && offset + size <= file.length();
        UpdateEngineCallback target = callback;
        if (target == null) return;
        if (!valid) {
            handler.post(() -> target.onPayloadApplicationComplete(UpdateEngine.ErrorCodeConstants.ERROR));
            return;
        }
        handler.post(() -> target.onStatusUpdate(UpdateEngine.UpdateStatusConstants.DOWNLOADING, 0.5f));
        handler.post(() -> target.onStatusUpdate(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f));
        handler.post(() -> target.onPayloadApplicationComplete(UpdateEngine.ErrorCodeConstants.SUCCESS));
    }
}
