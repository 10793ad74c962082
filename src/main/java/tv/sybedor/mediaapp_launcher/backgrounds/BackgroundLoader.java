/*
 * Downloads background data over HTTP with a fixed User-Agent, passing every URL through
 * UrlQueryParameters.addQuery. loadData reads one URL fully into memory and returns an empty array
 * on any failure. downloadBackgrounds fetches each image not yet marked downloaded into a
 * directory. It resumes partial files with a Range header, checks each file's MD5 against the
 * expected value, and marks the image downloaded or deletes the file. It reports whether every
 * listed image is now marked downloaded.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class BackgroundLoader implements IBackgroundLoader{
    private final OkHttpClient client;
    private static final String USER_AGENT = "example_vendor:android_stb_launcher";
    private final LogCallback logger;

    public BackgroundLoader(OkHttpClient client, LogCallback logger) {
        this.client = client;
        // A null logger becomes a no-op, so later calls need no null checks.
        this.logger = logger==null? (msg)->{} : logger;
    }

    /**
     * Malformed URLs, network errors, non-2xx status and a null body all give an empty array
     * instead of null or an exception.
     */
    @Override
    public byte[] loadData(String url) {
        byte[] ret = new byte[0];
        Request request;
        try {
            Request.Builder rb = getRequestBuilder();
            rb = rb.url(UrlQueryParameters.addQuery(url));
            request = rb.build();
        } catch (IllegalArgumentException | NullPointerException e){
            logger.onLog("bad request: " + e);
            return ret;
        }

        Response response;
        try{
            response = client.newCall(request).execute();
        }catch (IOException e) {
            return ret;
        }
        ResponseBody body = response.body();


        if (!response.isSuccessful() || body == null){
            close(response);
            return ret;
        }
        try (InputStream is = body.byteStream();ByteArrayOutputStream os = new ByteArrayOutputStream() ){
            byte[] buf = new byte[64 * 1024];

            int len;
            while ((len = is.read(buf))!=-1) {
                os.write(buf, 0, len);
            }
            // ret is assigned only after the whole stream is read, so a read error partway through
            // still returns the empty array.
            ret = os.toByteArray();
        }catch (NullPointerException | IOException e) {}

        return ret;
    }

    /**
     * Images already marked downloaded are skipped yet still counted; an empty list gives 0 == 0
     * and returns true.
     */
    @Override
    public boolean downloadBackgrounds(String dirPath,
                               String serverAddress,
                               List<ImgForDownloading> images){

        File dir = new File(dirPath);
        if (!dir.exists()){
            dir.mkdirs();
        }
        for (ImgForDownloading img : images) {
            if (img.isDownloaded()) {
                continue;
            }

            String url = serverAddress +"/"+img.getName();

            logger.onLog( "try to download " + url);
            File f = new File(dir, img.getName());
            try {
                downloadBackground(url, f);
                String actualMD5 = calculateMD5ofFile(f, logger);
                // A null expected hash always counts as a mismatch. The computed hash is lowercase
                // hex and is empty on error, so an empty result never matches a non-empty expected
                // value.
                if(img.getMd5()!=null && img.getMd5().equals(actualMD5)) {
                    logger.onLog( img.getName() + " has right md5: ");
                    img.setDownloaded(true);
                } else {
                    logger.onLog( img.getName() + " has wrong md5: ");
                    // Deleting a bad file means the next attempt starts from zero rather than
                    // appending to bad bytes.
                    f.delete();
                }
            } catch (IOException | IllegalArgumentException e) {
                logger.onLog( "can't download background: " + e);
            }
        }
        int downloaded = 0;
        for (ImgForDownloading img : images) {
            if (img.isDownloaded()) {
                downloaded++;
            }
        }
        return downloaded == images.size();
    }

    /**
     * Example: a 300000-byte partial file sends "bytes=300000-". A 206 reply appends; a 416
     * triggers a full refetch without Range; a 200 means the whole file was sent. In both of those
     * cases the file is overwritten.
     */
    private void downloadBackground(String url, File file) throws IOException, IllegalArgumentException {
        Request request;
        Response response;
        Request.Builder rb = getRequestBuilder();

        url=UrlQueryParameters.addQuery(url);
        rb = rb.url(url);
        boolean resumeDownloading = false;
        long fileSize = file.length();
        if (fileSize>0) {
            resumeDownloading = true;
        }
        if (resumeDownloading) {
            rb.addHeader("Range", String.format(Locale.US, "bytes=%d-", fileSize));
            logger.onLog( "try to continue downloading");
        }
        request = rb.build();
        response = client.newCall(request).execute();

        if (response.code() == 416) { // range not satisfiable
            logger.onLog( "server do not support continue downloading");
            response.close();
            request = getRequestBuilder().url(url).build();
            response = client.newCall(request).execute();
            resumeDownloading = false;
        }
        if (response.code() == 200) { // a server that ignores Range sends the whole file
            resumeDownloading = false;
        }

        // Failing status throws before the file is opened, so existing bytes are untouched.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response);
        }
        ResponseBody body = response.body();
        if (body==null) {
            throw new IOException("Unexpected result: response body is null");
        }
        // For a resumed reply this is the length of the remaining part, -1 when unknown.
        // downloadedBytes starts at 0 each call, so the final check compares only this response's
        // bytes.
        long contentLength = body.contentLength();
        long downloadedBytes = 0;
        try (OutputStream os = new FileOutputStream(file, resumeDownloading);
             InputStream is = body.byteStream()) {
            final byte[] buffer = new byte[1024];
            int count;
            long logThreshold = 0;

            while ((count = is.read(buffer)) != -1) {
                downloadedBytes += count;
                os.write(buffer, 0, count);
                // log progress roughly every 500 KB
                if(downloadedBytes> logThreshold) {
                    logThreshold += 500 * 1024;
                    logger.onLog("dlb: " + downloadedBytes);
                }
            }
        }catch (IOException e) {
            throw new IOException("can not download file: " + e);
        }
        String msg = String.format(Locale.getDefault(),"contentLength: %d, bytesCounter: %d", contentLength, downloadedBytes);
        logger.onLog(msg);

        // The check runs after the file is written, so a short file stays on disk when this
        // throws.
        if (contentLength != -1 && contentLength != downloadedBytes) {
            throw new IOException("actual length does not match expected length");
        }
    }

    private Request.Builder getRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("User-Agent", USER_AGENT);
        return builder;
    }

    /**
     * Returns 32 lowercase hex characters, or an empty string for null arguments or a read or
     * digest error. %02x formats each byte unsigned, so -1 gives "ff".
     */
    private String calculateMD5ofFile(File f, LogCallback logger){
        String md5 = "";
        if(f==null || logger==null) {
            return md5;
        }
        try {
            try (FileInputStream fis = new FileInputStream(f)) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                int numRead;
                do {
                    numRead = fis.read(buffer, 0, buffer.length);
                    if (numRead > 0) {
                        md.update(buffer, 0, numRead);
                    }
                } while (numRead > 0);
                byte[] md5Bytes = md.digest();
                StringBuilder sb = new StringBuilder();
                for (byte b : md5Bytes) {
                    sb.append(String.format("%02x",b));
                }
                md5=sb.toString();
            }
        } catch (IOException |  NoSuchAlgorithmException e) {
            logger.onLog("can't calculate md5 of firmware: " + e.toString());
        }
        return md5;
    }

    /**
     * IllegalStateException from close is ignored, so cleanup of a failed response never throws.
     */
    private void close(Response r) {
        if (r==null){
            return;
        }
        try{
            r.close();
        }catch (IllegalStateException e) {
            //ignore
        }
    }

}
