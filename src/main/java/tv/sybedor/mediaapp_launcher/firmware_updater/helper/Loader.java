/*
 * Downloads firmware and related files over HTTP with OkHttp. loadFirmwareFile streams a response
 * to disk, resuming a partial file with a Range request, checking free space first and reporting
 * whole-percent progress to an optional listener; interrupt() stops that loop after the current
 * chunk. loadFirmwareUpdatesFile and loadFile read a whole response into a string or a byte array.
 * Every request sends its URL through the QueryDecorator and builds its headers in
 * getRequestBuilder, and the decorator is told the free space before and after each firmware
 * download.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Loader {

    private final OkHttpClient httpClient;
    private final int BUF_SIZE = 16 * 1024;
    private FirmwareLoaderListener firmwareLoaderListener;
    private int loadedBytesPercent;
    /**
     * Set by interrupt() and cleared only when the download loop reads it, so a flag set while no
     * download is running stops the next download after its first chunk.
     */
    private boolean isInterrupted;
    private final String userAgent;
    private QueryDecorator queryDecorator;

    public Loader(OkHttpClient client, String userAgent) {
        this.httpClient = client;
        isInterrupted = false;
        this.userAgent = userAgent;
        // The identity decorator leaves URLs unchanged, and its setFreeSpace is the interface's
        // no-op default.
        queryDecorator = (url) -> url;
    }

    public void setFirmwareLoaderListener(FirmwareLoaderListener listener) {
        this.firmwareLoaderListener = listener;
    }

    public void setQueryDecorator(QueryDecorator queryDecorator) {
        this.queryDecorator = queryDecorator;
    }

    public void interrupt() {
        this.isInterrupted = true;
    }

    public void loadFirmwareFile(String url, File fileToSave) throws IOException {
        if (fileToSave == null) {
            throw new FileNotFoundException();
        }
        // Measured before the request so the decorator can send it as a query parameter and the
        // body length can be checked against it.
        long freeSpace = getFreeSpace(fileToSave.getPath());
        queryDecorator.setFreeSpace(String.valueOf(freeSpace));
        Request.Builder request = getRequestBuilder();
        url = queryDecorator.addParameters(url);
        request.url(url);
        loadedBytesPercent = 0;
        long fileSize = fileToSave.length();
        // Any bytes already in the file are treated as a partial download, and the request asks
        // only for the rest.
        boolean isResume = fileSize > 0;
        if (isResume) {
            request.addHeader("Range", String.format("bytes=%d-", fileSize));
            if (firmwareLoaderListener != null) {
                firmwareLoaderListener.onResumeLoad();
            }
        }
        Response response = httpClient.newCall(request.build()).execute();
        //если возникла ошибка, когда запрошенный диапазон выходит за размер файла, нужно попробовать заново скачать файл
        if (response.code() == 416) {
            response.close();
            request = getRequestBuilder().url(url);
            response = httpClient.newCall(request.build()).execute();
            isResume = false;
            fileSize = 0;
        }
        // a server that ignores Range sends the whole file
        if (response.code() == 200) {
            // With isResume false the output stream truncates the file instead of appending, and a
            // zero fileSize makes progress count from the start.
            isResume = false;
            fileSize = 0;
        }
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        }
        ResponseBody body = response.body();
        if (body == null) {
            response.close();
            throw new IOException("Unexpected result: response body is null");
        }
        long bodyLength = body.contentLength();
        // contentLength is -1 when the server gives no length, so an unknown size always passes
        // this check.
        if (bodyLength > freeSpace) {
            response.close();
            throw new IOException("do not have enough free space");
        }
        try (FileOutputStream fos = new FileOutputStream(fileToSave, isResume);
             InputStream is = body.byteStream()) {
            byte[] buf = new byte[BUF_SIZE];
            long loadedSize = fileSize;
            for (int n = 0; (n = is.read(buf)) != -1; ) {
                fos.write(buf, 0, n);
                if (firmwareLoaderListener != null && bodyLength >= 0) {
                    loadedSize += n;
                    // Progress covers the whole file, not just this response: with 400 bytes on
                    // disk and a 600-byte body, a first 100-byte read gives 100 * 500 / 1000 = 50.
                    long curPercent = 100 * loadedSize / (bodyLength + fileSize);
                    // The listener is called only when the whole-number percent changes, not on
                    // every chunk.
                    if (curPercent != loadedBytesPercent) {
                        loadedBytesPercent = (int) curPercent;
                        firmwareLoaderListener.onBytesLoad(loadedBytesPercent);
                    }
                }
                if (isInterrupted) {
                    isInterrupted = false;
                    break;
                }
            }
        } catch (IOException e) {
            // Failures while reading, writing or closing are rethrown with only the original
            // message text.
            throw new IOException("can not download file: " + e.toString());
        }
        // Measured again after writing so the decorator's next URLs reflect the space the download
        // used.
        freeSpace = getFreeSpace(fileToSave.getPath());
        queryDecorator.setFreeSpace(String.valueOf(freeSpace));
    }

    public String loadFirmwareUpdatesFile(String url) throws IOException, IllegalArgumentException {
        url = queryDecorator.addParameters(url);
        Request request;
        try {
            request = getRequestBuilder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException ex) {
            // A URL that OkHttp cannot parse, or a null one, surfaces as IllegalArgumentException
            // instead of an IOException.
            throw new IllegalArgumentException("unexpected url: " + ex.toString());
        }
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Unexpected result: response body is null");
        }
        try (InputStream is = body.byteStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with no separator between
            // them; the reader decodes with the platform default charset.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (IOException ex) {
            throw new IOException(ex);
        }
    }

    public byte[] loadFile(String url) throws IOException, IllegalArgumentException {
        url = queryDecorator.addParameters(url);
        Request request;
        try {
            request = getRequestBuilder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new IllegalArgumentException("unexpected url: " + ex.toString());
        }
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Unexpected result: response body is null");
        }
        // The whole body is kept in memory, so this suits only small files.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[65536];
        try (InputStream is = body.byteStream()) {
            int count;
            while ((count = is.read(data)) != -1) {
                bos.write(data, 0, count);
            }
        } catch (IOException e) {
            throw new IOException(e);
        }
        return bos.toByteArray();
    }

    private Request.Builder getRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        // A null or empty user agent leaves OkHttp's default User-Agent header in place.
        if (userAgent != null && !"".equals(userAgent)) {
            builder.addHeader("User-Agent", userAgent);
        }
        return builder;
    }

    private long getFreeSpace(String directoryPath) {
        String filename = String.valueOf(System.currentTimeMillis()) + ".tmp";
        // The temporary file is named by appending a millisecond timestamp and ".tmp" to the given
        // path, so it lands beside that path.
        File file = new File(directoryPath + filename);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] data = " ".getBytes();
                fos.write(data, 0, data.length);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        }
        long freeSpace = file.getFreeSpace();
        file.delete();
        return freeSpace;
    }

    public interface FirmwareLoaderListener {

        /**
         * Called before the request is sent whenever the target file already holds bytes.
         */
        default void onResumeLoad() {
        }

        void onBytesLoad(int percent);
    }

    public interface QueryDecorator {
        /**
         * Applied to every URL before its request is built; setFreeSpace receives the free byte
         * count as a decimal string.
         */
        String addParameters(String url);
        default void setFreeSpace(String freeSpace) {
        }
    }

}
