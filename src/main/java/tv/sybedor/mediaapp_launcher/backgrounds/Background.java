/*
 * Shows a rotating launcher background inside a caller-supplied view group. The constructor builds
 * the chain that supplies images: settings, then loader, then updater, then store. show inflates
 * the layout once, puts a random image in the bottom view and posts a repeating task on the root's
 * handler at the store's switch period. Each tick requests an image asynchronously and animates
 * the previous image on the top view over the new one. hide removes the view and cancels the task;
 * mIsShown guards both calls against repeats.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.signature_tool.SignatureChecker;
import tv.dorlanex.R;

public class Background implements Animation.AnimationListener {
    private Activity mActivity = null;
    private IBackgroundStore mBackgroundStore = null;
    private boolean mIsShown = false;
    private ViewGroup mRoot = null;
    private View mMainView = null;
    private ImageView mBgBottom = null;
    private ImageView mBgTop = null;
    private Animation mBgSwitchAnimation = null;
    private float mSwitchPeriod = 10;
    private float mSwitchTime = 0;
    private Drawable mCurrentImage = null;

    /**
     * Files are kept under the app's private files directory; the log callback does nothing, so
     * loader and store messages are discarded.
     */
    public Background(Activity activity) {
        mActivity = activity;

        String dirpath = mActivity.getApplicationContext().getFilesDir().getPath();

        String serverAddress = "http://backgrounds-host.example/launcher/backgrounds";
        String keyResourceName = "n3_public.der";

        Settings settings = new Settings(serverAddress, dirpath, keyResourceName);

        LauncherApp launcherApp = (LauncherApp) activity.getApplication();
        AssetLoader assetLoader = launcherApp.getAssetLoader();

        OkHttpClient httpClient = launcherApp.getHttpClient();

        LogCallback logCallback = (s) -> {};

        SignatureChecker signatureChecker = new SignatureChecker(null);

        IBackgroundLoader backgroundLoader = new BackgroundLoader(httpClient, logCallback);

        BackgroundUpdater backgroundUpdater = new BackgroundUpdater(backgroundLoader, settings, assetLoader, logCallback, signatureChecker);

        mBackgroundStore = new BackgroundStore(backgroundUpdater, assetLoader, settings, logCallback);
    }

    /**
     * A second call while shown does nothing. The period is in seconds and converted to
     * milliseconds, so 10 gives a first switch after 10000 ms.
     */
    public void show(ViewGroup root) {
        if (mIsShown) {
            return;
        }

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // The view is inflated with no parent and reused, so it can be attached to a different
        // root after hide.
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_background, null);
        }

        mRoot = root;
        prepare();
        mRoot.addView(mMainView);
        mIsShown = true;
        mRoot.postDelayed(switchTask, (int)(mBackgroundStore.getSwitchPeriod() * 1000));
    }

    /**
     * Each run reschedules itself. The guard stops the loop when a tick is still queued after hide
     * or before a root exists, so it cannot restart itself.
     */
    private final Runnable switchTask = new Runnable() {
        @Override
        public void run() {
            if (mBackgroundStore == null || mRoot == null || mIsShown == false) return;

            switchImage();
            int time = (int)(mBackgroundStore.getSwitchPeriod() * 1000);
            mRoot.postDelayed(this, time);
        }
    };

    public void hide() {
        if (!mIsShown) {
            return;
        }

        // Removing callbacks after clearing mIsShown covers both a pending tick and one already
        // running.
        mRoot.removeView(mMainView);
        mIsShown = false;
        mRoot.removeCallbacks(switchTask);
    }

    public void checkUpdate() {
        mBackgroundStore.checkUpdate();
    }

    /**
     * The views are looked up again on each show, while the animation is loaded only once and
     * reused.
     */
    private void prepare() {
        mBgBottom = (ImageView)mMainView.findViewById(R.id.BgBottom);
        mBgTop = (ImageView)mMainView.findViewById(R.id.BgTop);

        if (mBgSwitchAnimation == null) {
            mBgSwitchAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bg_switch);
        }

        mCurrentImage = mBackgroundStore.getRandomImg();
        if (mCurrentImage != null){mBgBottom.setImageDrawable(mCurrentImage);}
    }

    private void switchImage() {
        mBackgroundStore.getRandomImgAsync((img) -> startSwitchAnimation(img));
    }

    /**
     * The top view takes the outgoing image at full opacity and runs the animation, while the
     * bottom view receives the new image underneath. When the animation ends, the top view is
     * cleared, leaving the bottom visible.
     */
    private void startSwitchAnimation(Drawable img) {
        Drawable bottomDrawable = mBgBottom.getDrawable();
        Drawable topDrawable = mBgTop.getDrawable();
        if (mCurrentImage!= null) {
            mBgTop.setImageDrawable(mCurrentImage);
        } else {
            mBgTop.setImageDrawable(bottomDrawable);
        }

        mBgSwitchAnimation.reset();
        mBgSwitchAnimation.setAnimationListener(this);

        mBgTop.setAlpha(1f);
        mBgTop.startAnimation(mBgSwitchAnimation);

        // If no image arrived, the bottom view falls back to what the top view held before this
        // switch, and that becomes the current image.
        if (img != null) {
            mBgBottom.setImageDrawable(img);
        } else {
            mBgBottom.setImageDrawable(topDrawable);
            img = topDrawable;
        }
        mCurrentImage =img;
    }
    
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The check ignores any other animation; clearing the animation and drawable resets the
        // top view for the next switch.
        if (animation == mBgSwitchAnimation) {
            mBgTop.setAlpha(0f);
            mBgTop.clearAnimation();
            mBgTop.setImageDrawable(null);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
