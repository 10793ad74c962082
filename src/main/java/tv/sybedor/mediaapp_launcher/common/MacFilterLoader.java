/*
 * Downloads a text file over HTTP with OkHttp and streams it line by line to a caller-supplied
 * callback until the callback asks to stop or the input ends. Before the request is built, the URL
 * passes through a replaceable QueryDecorator, which returns it unchanged by default. The request
 * carries an optional User-Agent header. The call runs synchronously, so the calling thread blocks
 * for the whole download. Bad arguments or an unparseable URL raise IllegalArgumentException,
 * while HTTP failures, a missing body or read errors raise IOException.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MacFilterLoader {
    private final OkHttpClient httpClient;
    private final String userAgent;
    /**
     * This field is not final so setQueryDecorator can replace it after construction; it affects
     * every later load.
     */
    private QueryDecorator queryDecorator;

    public MacFilterLoader(OkHttpClient httpClient, String userAgent) {
        this.httpClient = httpClient;
        this.userAgent = userAgent;

        this.queryDecorator = (url) -> url;
    }

    public void setQueryDecorator(QueryDecorator queryDecorator) {
        this.queryDecorator = queryDecorator;
    }

    public void loadMacFilterFile(String url,
                                    LoadedLineCallback callback) throws IOException, IllegalArgumentException {
        if (url == null || url.isEmpty() || callback == null) {
            throw new IllegalArgumentException("one of the parameters is null or empty");
        }
        // The decorator may rewrite the URL, so validation of the final string happens only in the
        // request builder below.
        String urlString = queryDecorator.addParameters(url);
        Request request = null;
        try {
            request = getRequestBuilder().url(urlString).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("unexpected url: " + e.toString());
        }

        Response response = httpClient.newCall(request).execute();
        // Non-2xx responses are closed before throwing so their connection is released.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        } else {
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Unexpected result: response body is null");
            } else {
                try {
                    InputStream inputStream = body.byteStream();
                    Throwable primaryException = null;

                    try {
                        // Without a charset argument, InputStreamReader decodes with the platform
                        // default charset.
                        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

                        try {
                            // read lines until the callback asks to stop
                            String line;
                            // A line is read before the callback runs, so the callback only ever
                            // sees non-null lines. If it returns true on, say, the third line,
                            // reading stops there and the rest of the file is never read.
                            do {
                                line = in.readLine();
                            } while(line != null && !callback.onLineLoad(line));
                        } catch (Throwable readException) {
                            primaryException = readException;
                            throw readException;
                        } finally {
                            // If reading already failed, a failure while closing is attached as
                            // suppressed to the original exception instead of replacing it.
                            if (primaryException != null) {
                                try {
                                    in.close();
                                } catch (Throwable closeException) {
                                    primaryException.addSuppressed(closeException);
                                }
                            } else {
                                in.close();
                            }
                        }
                    } catch (Throwable streamException) {
                        primaryException = streamException;
                        throw streamException;
                    } finally {
                        // The same rule applies to the raw stream, which is closed after the
                        // reader in the finally blocks.
                        if (inputStream != null) {
                            if (primaryException != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable closeException) {
                                    primaryException.addSuppressed(closeException);
                                }
                            } else {
                                inputStream.close();
                            }
                        }

                    }

                } catch (IOException e) {
                    // Any IOException from reading or closing is rethrown wrapped, with the
                    // original as its cause.
                    throw new IOException(e);
                }
            }
        }
    }

    private Request.Builder getRequestBuilder() {
        Request.Builder requestBuilder = new Request.Builder();
        // A null or empty user agent leaves the header out, so no User-Agent is set by this code.
        if (this.userAgent != null && !"".equals(this.userAgent)) {
            requestBuilder.addHeader("User-Agent", this.userAgent);
        }

        return requestBuilder;
    }

    /**
     * addParameters maps the given URL to the one actually fetched. setFreeSpace defaults to a
     * no-op for implementations that ignore it.
     */
    public interface QueryDecorator {
        String addParameters(String url);

        default void setFreeSpace(String value) {}
    }


    /**
     * Return true to stop reading further lines, or false to keep going until the end of the file.
     */
    public interface LoadedLineCallback {
        boolean onLineLoad(String line);
    }
}
