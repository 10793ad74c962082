/*
 * Shows an "installing" screen for an APK file while AppInstaller attempts the install, then
 * leaves the screen when a result arrives. show inflates the layout, starts a 500 ms timer that
 * cycles a four-step animated label, attaches the view if a root was given and starts the install
 * with a result Handler and a fallback Runnable. A failure message or the fallback sends a BACK
 * command to the app router and hands the same file to installWithPackageInstaller. hide detaches
 * the view and stops the timer.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import tv.sybedor.mediaapp_launcher.app_updater.AppInstaller;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.dorlanex.R;

public class SilentInstall implements IFragmentView {
    public SilentInstall(Activity activity, File apkFile, ViewGroup root) {
        mActivity = activity;
        mApkFile = apkFile;
        mRoot = root;
    }

    /**
     * The callback runs for every non-null result message, before its code is checked, so it fires
     * on success, on failure and on any other code.
     */
    public SilentInstall(Activity activity, File apkFile, ViewGroup root, Runnable onHideCallback) {
        this(activity, apkFile, root);
        mCallback = onHideCallback;
    }

    public String getTag() {
        return this.getClass().getName();
    }

    public void show() {
        if (mIsShown) {
            return;
        }

        // With no file there is nothing to install, so no view is shown and no install starts.
        if (mApkFile == null) {
            return;
        }

        final LayoutInflater inflater = mActivity.getLayoutInflater();

        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_silent_install, null);
        }

        prepare();

        // mIsShown only becomes true when a root exists; with a null root the install still starts
        // but hide will do nothing.
        if (mRoot != null) {
            mRoot.addView(mMainView);
            mIsShown = true;
        }

        Handler resultHandler = getInstallAppResultHandler();
        Runnable defaultInstallMethodCallback = getDefaultInstallMethodCallback();
        AppInstaller.installApp(mActivity, mApkFile, resultHandler, defaultInstallMethodCallback);
    }

    public void hide() {
        if (!mIsShown) {
            return;
        }

        if (mRoot != null) {
            mRoot.removeView(mMainView);
            mIsShown = false;
        }
        // Each tick reposts itself, so removing the one pending post ends the cycle.
        mPeriodicUpdateScheduler.removeCallbacks(mPeriodicUpdateRunnable);
    }

    public boolean processKeyUp(int keyCode) {
        return false;
    }

    private void prepare() {
        if (mMainView == null) {
            return;
        }

        // The cast requires the application context to be LauncherApp.
        final Typeface systemFont = ((LauncherApp) mActivity.getApplicationContext()).getFontsProvider().getFont(FontsProvider.FontType.BASE);

        TextView textView = (TextView) mMainView.findViewById(R.id.SilentInstallText);
        if (textView != null) {
            textView.setTypeface(systemFont);
        }

        mAnimatedText = (TextView) mMainView.findViewById(R.id.SilentInstallTextAnimated);
        if (mAnimatedText != null) {
            mAnimatedText.setTypeface(systemFont);
        }

        // Starting at 3 makes the first tick, 500 ms later, wrap to 0, giving the order 3, 0, 1,
        // 2, 3 and so on.
        mAnimatedStringIndex = 3;
        mAnimatedStringId = animatedStringIndexToId(mAnimatedStringIndex);
        if (mAnimatedText != null) {
            mAnimatedText.setText(mAnimatedStringId);
        }

        // The no-argument Handler binds to the calling thread's Looper, so the ticks run on the
        // thread that called show.
        mPeriodicUpdateScheduler = new Handler();

        // The runnable refers to the field rather than to itself, so the repost and the removal in
        // hide use the same object.
        mPeriodicUpdateRunnable = () -> {
            updateAnimatedText();
            mPeriodicUpdateScheduler.postDelayed(mPeriodicUpdateRunnable, 500);
        };

        mPeriodicUpdateScheduler.postDelayed(mPeriodicUpdateRunnable, 500);
    }

    private void updateAnimatedText() {
        // The modulo keeps the index in 0..3.
        mAnimatedStringIndex = (mAnimatedStringIndex + 1) % 4;
        mAnimatedStringId = animatedStringIndexToId(mAnimatedStringIndex);

        if (mAnimatedText != null) {
            mAnimatedText.setText(mAnimatedStringId);
        }
    }

    /**
     * Maps 0..3 to the four animated strings; any other index falls back to the index-1 string.
     */
    private static int animatedStringIndexToId(int index) {
        if (index == 0) {
            return R.string.pm_install_animated_0;
        }
        if (index == 1) {
            return R.string.pm_install_animated_1;
        }
        if (index == 2) {
            return R.string.pm_install_animated_2;
        }
        if (index == 3) {
            return R.string.pm_install_animated_3;
        }

        return R.string.pm_install_animated_1;
    }

    private Handler getInstallAppResultHandler() {
        // Returning true marks the message as handled; returning false lets the Handler's own
        // handleMessage run too, which the base Handler leaves empty.
        return new Handler(msg -> {
            if (msg == null) {
                return false;
            }

            // Logged under this class name as the component, so ScreenLog filtering applies to
            // these lines.
            ScreenLog.message(SilentInstall.this.getTag(), "msg: " + String.valueOf(msg.what));

            if (mCallback != null) {
                mCallback.run();
            }

            final LauncherApp app = (LauncherApp)mActivity.getApplicationContext();

            // On success the screen is only left. On failure the screen is left and the APK goes
            // to the package installer. Any other code only logs and runs the callback.
            if (msg.what == InstallServiceContract.INSTALLATION_COMPLETED) {
                app.getRouter().putCommand(Command.BACK);
                return true;
            }

            if (msg.what == InstallServiceContract.INSTALLATION_FAILED) {
                app.getRouter().putCommand(Command.BACK);
                AppInstaller.installWithPackageInstaller(mActivity, mApkFile);
            }

            return false;
        });
    }

    /**
     * Runs whenever AppInstaller invokes it, with the same effect as the failure branch: go back,
     * then hand the APK to installWithPackageInstaller.
     */
    private Runnable getDefaultInstallMethodCallback() {
        return () -> {
            final LauncherApp app = (LauncherApp)mActivity.getApplicationContext();
            app.getRouter().putCommand(Command.BACK);
            AppInstaller.installWithPackageInstaller(mActivity, mApkFile);
        };
    }

    private final Activity mActivity;
    private boolean mIsShown;

    private final File mApkFile;

    private View mMainView;
    private final ViewGroup mRoot;

    private TextView mAnimatedText = null;
    private int mAnimatedStringIndex = 0;
    private int mAnimatedStringId = 0;

    private Handler mPeriodicUpdateScheduler = null;
    private Runnable mPeriodicUpdateRunnable = null;

    private Runnable mCallback;
}
