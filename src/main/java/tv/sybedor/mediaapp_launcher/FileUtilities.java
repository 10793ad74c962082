/*
 * Static file helpers that take either absolute paths, handled with java.io streams, or bare
 * names, which go through the Context's private file storage via openFileOutput, openFileInput,
 * getFileStreamPath and deleteFile. Stream helpers copy an InputStream into a file, string or byte
 * array, and the remaining helpers save, load, test, size, delete, hash, copy and move files or
 * attach an APK file to an install Intent. Many methods catch exceptions and report failure as
 * false, an empty string or -1 rather than throwing.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtilities {

    /**
     * Streams the input into the file in 64 KB chunks, appending instead of truncating when
     * deletePrevious is false. Each chunk updates the optional digest before it is written, so the
     * digest covers only this call's bytes, and the listener gets the running total: chunks of
     * 65536 and 1000 bytes report 65536, then 66536. Returns false on any exception.
     */
    public static boolean inputStreamToFile(Context context, InputStream inputStream, String fileName, boolean deletePrevious, MessageDigest messageDigest, BytesLoadedListener listener) {
        try {
            File file = new File(fileName);
            FileOutputStream outputStream;
            if (file.isAbsolute()) {
                outputStream = new FileOutputStream(file, !deletePrevious);
            } else {
                // MODE_WORLD_READABLE is requested only up to API 23, because later platform
                // versions throw a SecurityException for that mode.
                int mode = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Context.MODE_WORLD_READABLE : 0;
                if (!deletePrevious) {
                    mode |= Context.MODE_APPEND;
                }
                outputStream = context.openFileOutput(fileName, mode);
            }

            int totalBytesLoaded = 0;
            int bytesRead;
            byte[] bytes = new byte[1024 * 64]; // read by 64 kb
            while ((bytesRead = inputStream.read(bytes)) != -1) {
                totalBytesLoaded += bytesRead;
                if (messageDigest != null) {
                    messageDigest.update(bytes, 0, bytesRead);
                }
                if (listener != null) {
                    listener.OnBytesLoaded(totalBytesLoaded);
                }
                outputStream.write(bytes, 0, bytesRead);
                outputStream.flush();
            }
            outputStream.close();

            return true;
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * Allocates a new, larger array for each 1 KB read and decodes the result with the platform
     * default charset; any exception returns an empty string and drops what was already read.
     */
    public static String inputStreamToString(InputStream inputStream) {
        try {
            byte[] result = new byte[]{};
            int bytesRead;
            byte[] bytes = new byte[1024]; // read by 1 kb
            while ((bytesRead = inputStream.read(bytes)) != -1) {
                byte[] concat = new byte[result.length + bytesRead];
                System.arraycopy(result, 0, concat, 0, result.length);
                System.arraycopy(bytes, 0, concat, result.length, bytesRead);
                result = concat;
            }
            return new String(result);
        } catch (Exception e) {
            // ignore
        }

        return "";
    }

    /**
     * Unlike inputStreamToString, a read error here returns the bytes gathered so far instead of
     * an empty result.
     */
    public static byte[] inputStreamToBytes(InputStream inputStream) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 64]; // read by 64 kb

        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
        } catch (Exception e) {
            // ignore
        }

        return result.toByteArray();
    }

    /**
     * Truncates and overwrites the file with the string's default-charset bytes; returns false if
     * opening or writing throws.
     */
    public static boolean saveFile(Context context, String path, String data) {
        try {
            FileOutputStream fos;
            File file = new File(path);
            if (file.isAbsolute()) {
                fos = new FileOutputStream(file);
            } else {
                fos = context.openFileOutput(path, Context.MODE_WORLD_READABLE);
            }

            fos.write(data.getBytes(), 0, data.getBytes().length);
            fos.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns an empty string both on failure and for an empty file, so callers cannot tell those
     * two cases apart.
     */
    public static String loadFile(Context context, String path) {
        String retVal = "";
        try {
            FileInputStream fis;
            File file = new File(path);
            if (file.isAbsolute()) {
                fis = new FileInputStream(file);
            } else {
                fis = context.openFileInput(path);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            byte[] buffer = new byte[1024];
            while ((b = fis.read(buffer)) != -1) {
                bytes.write(buffer, 0, b);
            }
            fis.close();
            retVal = bytes.toString();
        } catch (Exception e) {
            return "";
        }

        return retVal;
    }

    public static boolean fileExists(Context context, String path) {
        File tmp = new File(path);
        if (!tmp.isAbsolute()) {
            tmp = context.getFileStreamPath(path);
        }

        return tmp.exists();
    }

    /**
     * Returns the length cast to int, or -1 when the file does not exist.
     */
    public static int fileSize(Context context, String path) {
        File tmp = new File(path);
        if (!tmp.isAbsolute()) {
            tmp = context.getFileStreamPath(path);
        }
        if (tmp.exists()) {
            return (int) tmp.length();
        }

        return -1;
    }

    /**
     * The result of either delete call is not reported to the caller.
     */
    public static void deleteFile(Context context, String path) {
        File tmp = new File(path);
        if (tmp.isAbsolute()) {
            try {
                tmp.delete();
            } catch (Exception e) {
                // ignore
            }
        } else {
            // ignore result
            context.deleteFile(path);
        }
    }

    /**
     * Feeds the file to an MD5 digest in 16 KB chunks and formats each of the 16 digest bytes as
     * two lowercase hex digits, giving a 32-character string; any failure returns an empty string.
     */
    public static String calculateMd5Hex(Context context, String file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream inputStream;
            File tmp = new File(file);
            if (tmp.isAbsolute()) {
                inputStream = new FileInputStream(tmp);
            } else {
                inputStream = context.openFileInput(file);
            }

            int bytesRead;
            byte[] bytes = new byte[1024 * 16]; // read by 16 kb
            while ((bytesRead = inputStream.read(bytes, 0, bytes.length)) != -1) {
                digest.update(bytes, 0, bytesRead);
            }
            inputStream.close();

            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", aMessageDigest));
            }
            return hexString.toString();
        } catch (Exception e) {
            // ignore
        }

        return "";
    }

    public static boolean delete(File file) {
        if (file == null || !file.exists())
            return false;
        return file.delete();
    }

    /**
     * Overwrites targetFile, and try-with-resources closes both streams; returns false for a null
     * argument or an IOException.
     */
    public static boolean copy(File sourceFile, File targetFile) {
        if (sourceFile == null || targetFile == null)
            return false;

        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(targetFile)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The source is deleted only after a successful copy; if that delete fails the result is false
     * even though the target already holds the data.
     */
    public static boolean move(File sourceFile, File targetFile) {
        if (copy(sourceFile, targetFile)) {
            return delete(sourceFile);
        }

        return false;
    }

    /**
     * From API 24 the file is exposed through a FileProvider content URI, whose authority has to
     * match a provider declared by the app, and read/write access is granted to both
     * package-installer packages and set as flags on the intent. Older versions use a plain file
     * URI. Either way the intent type is the APK MIME type.
     */
    public static void setFileUri(Context context, Intent intent, File file) {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "tv.dorlanex.fileprovider", file);
            context.grantUriPermission("com.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.grantUriPermission("com.google.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        ScreenLog.message("Updater", "apk file uri: " + uri.toString());
    }

    /**
     * Receives the cumulative byte count after each chunk, not the size of that chunk.
     */
    public interface BytesLoadedListener {
        void OnBytesLoaded(int aBytesLoaded);
    }

}
