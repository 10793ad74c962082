/*
 * Fetches a signed remote properties file listing background images and their checksums, downloads
 * those images into a temp folder and, once the file count matches, saves the properties beside
 * them. downloadToTempFolder runs these steps on the io scheduler, guarded by isDownloading, and
 * calls the listener on that worker thread only when the status is DONE. The store's listener then
 * calls moveToRightFolder, which replaces the downloaded backgrounds folder with the temp folder
 * and the local properties file with the temp one. imagesForDownloading persists across runs, and
 * the temp files are cleared only when the image list changes.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.signature_tool.SignatureChecker;

public class BackgroundUpdater {

    private final IBackgroundLoader loader;
    private final AssetLoader assetLoader;
    private final LogCallback logger;
    /**
     * The list from the last run that reached the download step, compared with equals against the
     * new list to decide whether temp files are stale.
     */
    private List<ImgForDownloading> imagesForDownloading;
    private final Settings settings;
    /**
     * A plain flag set on the calling thread and cleared on the main thread; a second call while
     * it is set logs and returns without ever calling its listener.
     */
    private boolean isDownloading;
    private final SignatureChecker checker;

    public BackgroundUpdater(IBackgroundLoader backgroundLoader,
                             Settings settings,
                             AssetLoader assetLoader,
                             LogCallback logger,
                             SignatureChecker signatureChecker) {
        this.loader = backgroundLoader;
        this.settings = settings;
        this.assetLoader = assetLoader;
        this.checker = signatureChecker;
        this.logger = logger != null ? logger : s -> {};
        this.imagesForDownloading = new ArrayList<>();
    }

    public void downloadToTempFolder(IUpdaterListener listener) {
        if (isDownloading) {
            logger.onLog("it is downloading now");
            return;
        }
        isDownloading = true;
        // onComplete runs inside the callable, on the io thread, before the status is logged on
        // the main thread.
        Single.fromCallable(() -> {
            UpdaterStatus status = downloadToTmpFolder();
            if (status == UpdaterStatus.DONE) {
                listener.onComplete();
            }
            return status;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> isDownloading = false)
                .subscribe(
                status -> logger.onLog("status: " + status),
                throwable -> logger.onLog("update error: " + throwable)
        );
    }

    /**
     * Steps run in a fixed order, each failure returning its own status: load the signature, load
     * the properties, verify, parse, compare with the local file, build the image list, download,
     * then check the file count.
     */
    private UpdaterStatus downloadToTmpFolder() {
        byte[] sig = loader.loadData(settings.signatureFileUrl);
        if (sig == null || sig.length == 0) {
            return UpdaterStatus.SIGNATURE_NOT_FOUND;
        }
        byte[] propertiesBytes = loader.loadData(settings.propertiesFileUrl);
        if (propertiesBytes == null || propertiesBytes.length == 0) {
            return UpdaterStatus.EMPTY_PROPERTIES_FILE;
        }
        // The signature is checked over the raw downloaded bytes with the public key from assets,
        // so nothing is parsed before it is verified.
        byte[] pubKey = assetLoader.getByteData(settings.publicKeyName);
        boolean isValidSignature;
        try {
            isValidSignature =
                    checker.verifySignature(propertiesBytes, pubKey, sig);
        } catch (NullPointerException | NoSuchProviderException e) {
            logger.onLog("can't verify signature: " + e);
            isValidSignature = false;
        }

        if (!isValidSignature) {
            return UpdaterStatus.SIGNATURE_NOT_VALID;
        }

        Properties newProperties = bytesToProperties(propertiesBytes);

        if (newProperties.isEmpty()) {
            return UpdaterStatus.EMPTY_PROPERTIES_FILE;
        }

        Properties oldProperties = new Properties();
        File propertiesFile = new File(settings.propertiesFilePath);
        try (InputStream inputStream = new FileInputStream(propertiesFile)) {
            oldProperties.load(inputStream);
        } catch (IOException e) {}
        // Properties.equals compares all keys and values; a missing local file loads as empty, so
        // any non-empty remote file differs and is downloaded.
        if (oldProperties.equals(newProperties)) {
            return UpdaterStatus.DO_NOT_NEED_TO_UPDATE;
        }
        List<ImgForDownloading> images = getImagesFromProperties(newProperties);
        if (images.isEmpty()) {
            return UpdaterStatus.DOWNLOADED_LIST_IS_EMPTY;
        }
        // A changed list makes the existing temp files and temp properties stale, so both are
        // removed before downloading.
        if (!imagesForDownloading.equals(images)) {
            imagesForDownloading = images;
            deleteTmpFiles();
        }
        boolean isDownloaded = loader
                .downloadBackgrounds(settings.tmpFolderPath, settings.baseUrl, imagesForDownloading);
        UpdaterStatus status = UpdaterStatus.NOT_COMPLETED;
        File tmpFolder = new File(settings.tmpFolderPath);
        String[] tmpImgs = tmpFolder.list();
        // Success needs the loader to report true and one temp file per listed image: with 5
        // images listed but 4 files present, the status stays NOT_COMPLETED and those 4 files are
        // left for the next run with the same list.
        if (tmpImgs != null && images.size() == tmpImgs.length && isDownloaded) {
            logger.onLog("backgrounds were downloaded successfully");
            File tmpPropertiesFile = new File(settings.tmpPropertiesFilePath);
            try (FileOutputStream outputStream = new FileOutputStream(tmpPropertiesFile)) {
                // The temp properties are written only on success, and moveToRightFolder reads its
                // image list from this file.
                newProperties.store(outputStream, "");
                status = UpdaterStatus.DONE;
            } catch (IOException e) {
                logger.onLog("can't save downloaded properties: " + e);
            }
        }
        return status;
    }

    /**
     * Repeats the count check against the temp folder using the temp properties, and changes
     * nothing if that file is missing or the counts differ.
     */
    public void moveToRightFolder() {
        List<ImgForDownloading> images =
                getImagesFromProperties(getPropertiesFile(settings.tmpPropertiesFilePath));
        if (images.isEmpty()) {
            return;
        }
        File tempFolder = new File(settings.tmpFolderPath);
        String[] files = tempFolder.list();
        if (files == null || files.length == 0 || images.size() != files.length) {
            return;
        }
        File folder = new File(settings.downloadedBackgroundsPath);
        if (folder.exists()) {
            // The old folder is emptied first because File.delete removes a directory only when it
            // is empty.
            File[] backgrounds = folder.listFiles();
            for (File file : backgrounds) {
                file.delete();
            }
            boolean isDeleted = folder.delete();
            logger.onLog("delete old backgrounds: " + isDeleted);
        }

        boolean isRenamed = tempFolder.renameTo(folder);
        logger.onLog("rename background folder: " + isRenamed);
        if (!isRenamed) {
            // the old properties stay, so the next check loads the backgrounds again
            return;
        }

        File oldProperties = new File(settings.propertiesFilePath);
        // The local properties are replaced only after the folder rename succeeds, and the store
        // rereads the switch period from them right after this call.
        boolean isPropertiesDeleted = oldProperties.delete();
        logger.onLog("delete old properties: " + isPropertiesDeleted);
        File tmpProperties = new File(settings.tmpPropertiesFilePath);
        boolean isPropertiesRenamed = tmpProperties.renameTo(oldProperties);
        logger.onLog("rename tmp properties: " + isPropertiesRenamed);
    }

    /**
     * Clears the temp images and the temp properties together, so a stale properties file cannot
     * describe a new set of images.
     */
    private void deleteTmpFiles() {
        File tmpDirectory = new File(settings.tmpFolderPath);
        if (tmpDirectory.exists()) {
            File[] tmpFiles = tmpDirectory.listFiles();
            if (tmpFiles != null && tmpFiles.length > 0) {
                for (File tmpFile : tmpFiles) {
                    tmpFile.delete();
                }
            }
        }
        File tmpProperties = new File(settings.tmpPropertiesFilePath);
        if (tmpProperties.exists()) {
            tmpProperties.delete();
        }
    }

    /**
     * The backgrounds and checksums properties are parallel comma lists paired by position:
     * "a.jpg, b.jpg" with "x1,x2" gives two entries with trimmed values. A pair whose name or
     * checksum is blank after trimming is skipped, and either property missing or empty gives an
     * empty list.
     */
    private List<ImgForDownloading> getImagesFromProperties(Properties properties) {
        List<ImgForDownloading> images = new ArrayList<>();
        String imgs = properties.getProperty(settings.BACKGROUNDS_PROPERTY);
        if (imgs == null || imgs.isEmpty()) {
            return images;
        }
        String checksums = properties.getProperty(settings.CHECKSUMS_PROPERTY);
        if (checksums == null || checksums.isEmpty()) {
            return images;
        }
        String[] arrImgNames = imgs.split(",");
        String[] arrChecksum = checksums.split(",");
        for (int i = 0; i < arrImgNames.length; i++) {
            String imgName = arrImgNames[i];
            String md5 = arrChecksum[i];
            if (imgName == null || md5 == null) {
                continue;
            }
            imgName = imgName.trim();
            md5 = md5.trim();
            if (!imgName.isEmpty() && !md5.isEmpty()) {
                images.add(new ImgForDownloading(imgName, md5, false));
            }
        }
        return images;
    }

    /**
     * A missing or unreadable file gives empty Properties, which getImagesFromProperties turns
     * into an empty list.
     */
    private Properties getPropertiesFile(String filePath) {
        Properties properties = new Properties();
        File file = new File(filePath);
        try (InputStream inputStream = new FileInputStream(file)) {
            properties.load(inputStream);
        } catch (IOException e) {}
        return properties;
    }

    /**
     * Read errors are ignored, so the result holds whatever was parsed, which downloadToTmpFolder
     * treats as empty if nothing was.
     */
    private Properties bytesToProperties(byte[] bytes) {
        Properties properties = new Properties();
        if (bytes == null || bytes.length == 0) {
            return properties;
        }
        try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
            properties.load(inputStream);
        } catch (IOException e) {}
        return properties;
    }

    /**
     * Called on the io worker thread, and only when the download finishes with status DONE.
     */
    public interface IUpdaterListener {
        void onComplete();
    }
}
