/*
 * Downloads URLs over a shared OkHttp client, either to a file with resume support or fully into
 * memory, and also hashes files with MD5 and measures free disk space. Every request is built by
 * getRequestBuilder, which adds a fixed User-Agent, and every URL first passes through
 * UrlQueryParameters.addQuery. Progress and errors go to a LogCallback that setLogger keeps
 * non-null. loadDataToFile reports failure by throwing, while loadData and calculateMD5 report it
 * through null or an empty string.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.UrlQueryParameters;

public class BaseLoader implements IBaseLoader {

    private static final int LOG_THRESHOLD_BYTES = 1024 * 1024; // 1MB
    private static final int BUF_SIZE = 16384;
    private static final String userAgent = "lifestream:android_stb_launcher";

    private final OkHttpClient client;
    private LogCallback logger;

    public BaseLoader(OkHttpClient client, LogCallback logger) {
        this.client = client;
        setLogger(logger);
    }

    @Override
    public void setLogger(LogCallback logger) {
        // A null logger becomes a no-op lambda, so the rest of the class calls logger.onLog
        // without null checks.
        this.logger = logger == null ? (msg) -> {} : logger;
    }

    @Override
    public void loadDataToFile(String urlPath, File file) throws IOException, IllegalArgumentException {
        final Request.Builder requestBuilder = getRequestBuilder();
        final String url = UrlQueryParameters.addQuery(urlPath);
        requestBuilder.url(url);

        // An existing non-empty file is treated as a partial download, and its length is the
        // offset to resume from; for example, 5000 bytes gives the header Range: bytes=5000-.
        final long fileLengthForContinue = file.length();
        final boolean isContinueDownloading = fileLengthForContinue > 0;

        if (isContinueDownloading) { //TRY TO CONTINUE
            requestBuilder.addHeader("Range", String.format(Locale.US, "bytes=%d-", fileLengthForContinue));
            logger.onLog("try to continue downloading");
        }

        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        // Appending is only right for a 206 partial reply, so the checks below reset it for the
        // other outcomes.
        boolean appendToFile = isContinueDownloading;

        // A 416 means the offset can't be used, so the request is sent again from a fresh builder
        // that has no Range header, and the file is rewritten from the start.
        if (response.code() == 416) { // Range Not Satisfiable
            logger.onLog("server do not support continue downloading");
            appendToFile = false;
            response.close();
            request = getRequestBuilder().url(url).build();
            response = client.newCall(request).execute();
        }
        if (response.code() == 200) { // a server that ignores Range sends the whole file
            appendToFile = false;
        }

        if (!response.isSuccessful()) { // If the response wasn't successful - throw exception
            response.close();
            throw new IOException("Unexpected result: " + response);
        }

        final ResponseBody body = response.body();

        if (body == null) { // If the response body is null - throw exception
            response.close();
            throw new IOException("Unexpected result: response body is null"); //TODO: move check to body != null && response.isSuccessful()
        }

        final long contentLength = body.contentLength();
        long bytesCounter = 0;

        // With appendToFile false the file is truncated, so a whole-body reply replaces the
        // partial data instead of being added after it.
        try (OutputStream outputStream = new FileOutputStream(file, appendToFile)) { //NOTE: consider if api level >= to API Level 26 -> use Files.newOutputStream

            try (InputStream inputStream = body.byteStream()) {

                byte[] buf = new byte[BUF_SIZE];
                // Because the threshold starts at 0, the first chunk is logged at once. After that
                // it grows by 1 MB per log, so the next line appears once the count passes 1048576
                // bytes, and then roughly every megabyte.
                long logThreshold = 0;

                int bytesRead;

                while (-1 != (bytesRead = inputStream.read(buf))) {
                    outputStream.write(buf, 0, bytesRead);
                    bytesCounter += bytesRead;
                    if(bytesCounter > logThreshold) {
                        logThreshold += LOG_THRESHOLD_BYTES;
                        logger.onLog("dlb: " + bytesCounter);
                    }
                }

            }
        } catch (IOException e) {
            // The stream error is rethrown as a new IOException carrying its text, after the
            // response is released.
            response.close();
            throw new IOException("can not download file: " + e);
        }

        logger.onLog(String.format(Locale.getDefault(), "contentLength: %d, bytesCounter: %d", contentLength, bytesCounter));
        // contentLength is -1 when the server sent no length, and the check is then skipped. On a
        // resumed 206 reply, both values count only the newly fetched bytes, not the whole file.
        if (contentLength != -1 && contentLength != bytesCounter) { //TODO: consider if -1 then need to check length again
            throw new IOException("actual length does not match expected length");
        }
    }

    @Override
    public byte[] loadData(String urlPath) {
        // result stays null if reading the body fails partway, so callers get null rather than
        // partial bytes.
        byte[] result = null;

        final String url;
        final Request request;
        try {
            url = UrlQueryParameters.addQuery(urlPath);
            request = getRequestBuilder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.onLog("bad request: " + e);
            return null;
        }

        final Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException ignore) {
            return null;
        }

        final ResponseBody body = response.body();

        // A non-2xx status or a missing body is reported as null after the connection is released.
        if (!response.isSuccessful() || body == null) {
            close(response);
            return null;
        }

        try (InputStream inputStream = body.byteStream()) {

            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024 * 64];
                int bytesRead;
                while (-1 != (bytesRead = inputStream.read(buffer))) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                result = outputStream.toByteArray();
            }
        } catch (NullPointerException | IOException ignore) {
            //TODO: logger
        }

        return result;

    }

    @Override
    public String calculateMD5(String pathTo) { //TODO: tests
        // A null or empty path yields an empty string, the same value that is returned when
        // hashing fails.
        if (pathTo == null || pathTo.isEmpty()) {
            return "";
        }

        return calculateMD5(new File(pathTo));
    }

    @Override
    public String calculateMD5(File fileTo) {
        if (fileTo == null) {
            return "";
        }

        String md5 = "";

        try (FileInputStream fis = new FileInputStream(fileTo)) {

            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[8192];
            int byteCount;

            // Reads until read returns -1 at end of file; an empty file leaves the digest
            // untouched and yields the MD5 of no input.
            do {
                byteCount = fis.read(buffer, 0, 8192);
                if (byteCount > 0) {
                    digest.update(buffer, 0, byteCount);
                }
            } while (byteCount > 0);

            //Get the hash's bytes
            byte[] bytes = digest.digest();

            //Convert it to hexadecimal format
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // %02x prints the byte's unsigned value as two lowercase hex digits, so -1 becomes
                // ff and the 16 digest bytes give a 32-character string.
                sb.append(String.format("%02x", aByte));
            }

            md5 = sb.toString();

        } catch (IOException | NoSuchAlgorithmException e) {
            logger.onLog("can't calculate md5 of firmware: " + e.toString());
        }

        return md5;
    }

    @Override
    public long checkFreeSpace(String pathToDir) {
        // The file name is appended to pathToDir as-is, so the directory path needs its trailing
        // separator for the file to land inside it.
        String fileName = System.currentTimeMillis() + ".tmp"; //TODO: test

        File file = new File(pathToDir + fileName);

        // Write failures are only printed, and the free-space query still runs.
        try (FileOutputStream writer = new FileOutputStream(file)) {
            final byte[] blank = " ".getBytes();
            writer.write(blank, 0, blank.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // File.getFreeSpace returns 0 when the path names no partition, for example when the temp
        // file could not be created.
        long result = file.getFreeSpace();

        file.delete();

        return result;
    }

    /**
     * A fresh builder per request keeps headers such as Range from carrying over into the retry in
     * loadDataToFile.
     */
    private Request.Builder getRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("User-Agent", userAgent);
        return builder;
    }

    /**
     * Closing tolerates null, and an IllegalStateException from close is printed and swallowed so
     * the caller can still return its failure value.
     */
    private void close(Response response) {
        if (response == null) {
            return;
        }

        try {
            response.close();
        } catch (IllegalStateException ex) {
            ex.printStackTrace(); //TODO logger
        }
    }
}
