/*
 * Picks random background drawables, preferring image files in the downloaded backgrounds folder
 * and falling back to images in the asset background folder. The constructor reads the switch
 * period from the local properties file and builds both path lists. checkUpdate asks the
 * BackgroundUpdater to download into its temp folder; its completion callback moves the files into
 * place, rereads the period and rebuilds the downloaded list under lockObj. getRandomImgAsync
 * builds the drawable on the computation scheduler under the same lock and delivers it on the main
 * thread, so an async pick and a refresh do not run at once.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import android.graphics.drawable.Drawable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class BackgroundStore implements IBackgroundStore {

    /**
     * Floor for the switch period, and the fallback when the property is missing or cannot be
     * parsed.
     */
    private static final float DEF_SWITCH_PERIOD = 10;

    private final LogCallback logger;
    private final AssetLoader assetLoader;
    /**
     * Guards the refresh in updateStore against the random pick in getRandomImgAsync, which both
     * touch downloadedBackgroundsList and currentImageIndex.
     */
    private final Object lockObj;
    private final BackgroundUpdater updater;
    private final Random random;
    private List<String> downloadedBackgroundsList;
    private List<String> assetBackgroundList;
    /**
     * Position of the last chosen image, shared by both lists; it is only used to avoid returning
     * the same position twice in a row.
     */
    private int currentImageIndex;
    private float switchPeriod;
    private Settings settings;

    public BackgroundStore(BackgroundUpdater backgroundUpdater,
                           AssetLoader assetLoader,
                           Settings settings,
                           LogCallback logger) {
        this.updater = backgroundUpdater;
        this.assetLoader = assetLoader;
        this.settings = settings;
        // A null logger becomes a no-op so onLog calls need no null checks.
        this.logger = logger != null ? logger : s -> {};
        this.lockObj = new Object();
        this.random = new Random();
        this.currentImageIndex = 0;

        // settings must already be assigned here, because all three calls read paths or keys from
        // it.
        switchPeriod = readSwitchPeriod();
        assetBackgroundList = createAssetBackgroundsList();
        downloadedBackgroundsList = createDownloadedBackgroundsList();
    }

    @Override
    public float getSwitchPeriod() {
        // A stored period below the floor is raised to it: 4 gives 10, while 30 stays 30.
        return Math.max(DEF_SWITCH_PERIOD, switchPeriod);
    }

    @Override
    public void checkUpdate() {
        updateStore();
    }

    @Override
    public Drawable getRandomImg() {
        // Null comes back when the downloaded list is empty or the file cannot be decoded; either
        // way an asset image is used.
        Drawable drawable = getDownloadedBackground();
        if (drawable == null) {
            drawable = getAssetBackground();
        }
        return drawable;
    }

    @Override
    public void getRandomImgAsync(IDrawableListener drawableListener) {
        if (drawableListener == null) {
            return;
        }
        // In RxJava 2 a null from the callable becomes an error, and the empty error handler
        // swallows it, so the listener is not called when no drawable could be made.
        Single.fromCallable(() -> {
            synchronized (lockObj) {
                logger.onLog("create drawable in thread: " + Thread.currentThread());
                return getRandomImg();
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drawableListener::onDrawableCreated, throwable -> {});
    }

    /**
     * A missing or unreadable file leaves the Properties empty, so the default is returned; a
     * value such as "abc" also falls back to the default. No floor is applied here,
     * getSwitchPeriod does that.
     */
    private float readSwitchPeriod() {
        Properties properties = new Properties();
        File propertiesFile = new File(settings.propertiesFilePath);
        try (InputStream inputStream = new FileInputStream(propertiesFile)) {
            properties.load(inputStream);
        } catch (IOException e) {}
        String strPeriod = properties.getProperty(settings.SWITCH_PERIOD_PROPERTY, null);
        if (strPeriod == null) {
            return DEF_SWITCH_PERIOD;
        }
        float period;
        try {
            period = Float.parseFloat(strPeriod);
        } catch (NumberFormatException e) {
            period = DEF_SWITCH_PERIOD;
        }
        return period;
    }

    private void updateStore() {
        // The callback runs only when the download reports DONE, on the updater's io worker
        // thread, so the lock keeps an async pick from reading the list while the folder is
        // swapped and the list rebuilt.
        updater.downloadToTempFolder(() -> {
            synchronized (lockObj) {
                logger.onLog("update downloaded backgrounds list");
                updater.moveToRightFolder();
                switchPeriod = readSwitchPeriod();
                downloadedBackgroundsList = createDownloadedBackgroundsList();
            }
        });
    }

    /**
     * Rebuilds the list lazily if it is null; returns null for an empty list so getRandomImg falls
     * back to assets.
     */
    private Drawable getDownloadedBackground() {
        if (downloadedBackgroundsList == null) {
            downloadedBackgroundsList = createDownloadedBackgroundsList();
        }
        if (downloadedBackgroundsList.isEmpty()) {
            return null;
        }
        String randomImgPath = getRandomImageName(downloadedBackgroundsList);
        logger.onLog("downloaded image: " + randomImgPath);
        Drawable drawable = Drawable.createFromPath(randomImgPath);
        return drawable;
    }

    /**
     * Collects full "folder/name" paths of .png, .jpeg and .jpg entries; a missing or empty folder
     * yields an empty list.
     */
    private List<String> createDownloadedBackgroundsList() {
        List<String> backgroundList = new ArrayList<>();
        File backgroundDirectory = new File(settings.downloadedBackgroundsPath);
        if (!backgroundDirectory.exists()) {
            return backgroundList;
        }
        String[] imgNames = backgroundDirectory.list();
        if (imgNames == null || imgNames.length == 0) {
            return backgroundList;
        }
        for (String imgName : imgNames) {
            if (isImage(imgName)) {
                backgroundList.add(settings.downloadedBackgroundsPath + "/" + imgName);
            }
        }
        return backgroundList;
    }

    private Drawable getAssetBackground() {
        if (assetBackgroundList == null) {
            assetBackgroundList = createAssetBackgroundsList();
        }
        // With an empty asset list the name is "", which is passed on to the asset loader.
        String randomImgName = getRandomImageName(assetBackgroundList);
        logger.onLog("asset image: " + randomImgName);
        return assetLoader.createDrawable(randomImgName);
    }

    /**
     * Entries are prefixed with the asset folder, giving "folder/name" paths that createDrawable
     * takes directly.
     */
    private List<String> createAssetBackgroundsList() {
        String[] imgNames = assetLoader.getListAssets(settings.ASSET_BACKGROUND_FOLDER);
        List<String> backgroundList = new ArrayList<>();
        if (imgNames.length == 0) {
            return backgroundList;
        }
        for (String imgName : imgNames) {
            if (isImage(imgName)) {
                backgroundList.add(settings.ASSET_BACKGROUND_FOLDER + "/" + imgName);
            }
        }
        return backgroundList;
    }

    /**
     * Draws a random position and steps one forward on a repeat: with size 3 and current 1,
     * drawing 1 gives 2, drawing 2 keeps 2. With size 1 the result is always 0.
     */
    private String getRandomImageName(List<String> backgroundList) {
        if (backgroundList == null || backgroundList.size() == 0) {
            return "";
        }
        int size = backgroundList.size();
        int newIndex = random.nextInt(size);
        if (newIndex == currentImageIndex) {
            newIndex = (newIndex + 1) % size;
        }
        logger.onLog(String.format(Locale.getDefault(), "switch image %d -> %d", currentImageIndex, newIndex));
        currentImageIndex = newIndex;
        return backgroundList.get(newIndex);
    }

    /**
     * The suffix check is case-sensitive, so a name ending in ".PNG" is not treated as an image.
     */
    private boolean isImage(String imgName) {
        return imgName != null && !"".equals(imgName)
                && (imgName.endsWith(".png")
                || imgName.endsWith(".jpeg")
                || imgName.endsWith(".jpg")
        );
    }

    /**
     * Receives the drawable on the main thread after getRandomImgAsync builds it.
     */
    public interface IDrawableListener {
        void onDrawableCreated(Drawable drawable);
    }
}
