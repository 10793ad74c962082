/*
 * Overlay that adds an inflated install-progress layout to a root view group and removes it again.
 * It tracks whether it is shown, so repeated show or hide calls do nothing. The view is inflated
 * once and reused, and its text is set again on each show.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;

/**
 * Shows a text while an app installs in the background; the install itself runs elsewhere.
 */
public class AppInstallerProgressView implements IFragmentView {
    private final MainActivity mActivity;
    private final ViewGroup mRoot;
    private View mMainView;
    /**
     * Default text; SetTextResourceId changes it, and the change appears at the next show call.
     */
    private int mTextResourceId = R.string.pm_install;
    private boolean mIsShown;

    public AppInstallerProgressView(MainActivity activity, ViewGroup root) {
        mActivity = activity;
        mRoot = root;
    }

    public void SetTextResourceId(int textResourceId) {
        mTextResourceId = textResourceId;
    }

    public String getTag() {
        return this.getClass().getName();
    }

    public void show() {
        // With a null root, show never adds the view, so mIsShown stays false and hide also does
        // nothing.
        if (mIsShown || mRoot == null) {
            return;
        }
        if (mMainView == null) {
            mMainView = mActivity.getLayoutInflater().inflate(R.layout.tv_sybedor_mediaapp_launcher_silent_install, null);
        }
        ((TextView) mMainView.findViewById(R.id.SilentInstallText)).setText(mTextResourceId);
        ((TextView) mMainView.findViewById(R.id.SilentInstallTextAnimated)).setText(R.string.pm_install_animated_3);
        mRoot.addView(mMainView);
        mIsShown = true;
    }

    public void hide() {
        if (!mIsShown) {
            return;
        }
        mRoot.removeView(mMainView);
        mIsShown = false;
    }

    public boolean processKeyUp(int keyCode) {
        return false;
    }
}
