// Stand-in for android.net.http.AndroidHttpClient from Android's org.apache.http.legacy library,
// which no registry serves: the members the launcher calls, on httpclient 4.5.
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {
    private final DefaultHttpClient client = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }

    /**
     * Android's newInstance also sets 60-second timeouts and turns redirects off; this stub sets
     * only the user agent.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return client.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
