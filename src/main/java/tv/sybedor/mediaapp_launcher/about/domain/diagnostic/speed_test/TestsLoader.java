/*
 * Fetches the speed-test parameters over HTTP with OkHttp and returns the response body as one
 * string. Any failure (building the request, executing it, a non-successful status, a missing body
 * or a read error) yields an empty string rather than an exception. execute blocks the calling
 * thread until the response arrives.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TestsLoader implements ITestsLoader {

    private static final String BASE_URL = "";
    private static final String SPEED_TEST_PARAMETERS_PATH = "/app-info/speed-tests";
    private static final String userAgent = "mediavendor:android_stb_launcher";
    private final OkHttpClient client;

    public TestsLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public String loadParameters() {
        String result = "";

        Request request;

        // If Request.Builder.url can't parse the path as an HTTP URL, it throws
        // IllegalArgumentException, which ends the call with an empty result.
        try {
            request = getRequestBuilder()
                    .url(SPEED_TEST_PARAMETERS_PATH)
                    .build();
        } catch (IllegalArgumentException | NullPointerException e) {
            return result;
        }

        Response response;

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            return result;
        }

        // A failed response is closed so its connection is released before returning.
        if (response == null || !response.isSuccessful()) {
            close(response);
            return "";
        }

        final ResponseBody responseBody = response.body();

        if (responseBody == null) {
            return "";
        }

        // Closing the stream in try-with-resources also releases the response body.
        try (
                InputStream is = responseBody.byteStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))
        ) {
            StringBuilder builder = new StringBuilder();
            String inputStr;
            // readLine strips line breaks, so "{\n\"a\":1\n}" becomes "{\"a\":1}".
            while ((inputStr = reader.readLine()) != null) {
                builder.append(inputStr);
            }

            result = builder.toString();
        } catch (IOException ignored) { }

        return result;
    }

    private Request.Builder getRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        // Every request carries the same fixed User-Agent header.
        builder.addHeader("User-Agent", userAgent);

        return builder;
    }

    private void close(final Response response) {
        if (response == null) {
            return;
        }

        try {
            // An IllegalStateException from close is ignored, so cleanup never replaces the empty
            // result with an exception.
            response.close();
        } catch (IllegalStateException ignored) { }
    }
}
