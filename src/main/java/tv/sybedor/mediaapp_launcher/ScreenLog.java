/*
 * Shows an on-screen log panel, and routes static calls to whichever ScreenLog instance was
 * constructed most recently; each static call does nothing until one exists. Messages are filtered
 * by a component string. Normally every component prints except those in the deny set. While the
 * global silent flag is on, only components in the allow set print. show inflates the layout once,
 * attaches it to the given container and caches the text view that printMessage appends to on the
 * UI thread, while hide only detaches it.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;

import tv.dorlanex.R;

public class ScreenLog {
    public static void setAllComponentsAreSilent(final boolean silent) {
        // The static field is read once into a local, so the null check and the call below always
        // act on the same instance.
        final ScreenLog screenLog = ScreenLog.mLastSelf;
        if (screenLog == null) {
            return;
        }

        screenLog.setSilentFlag(silent);
    }

    public static void allowComponent(final String component) {
        final ScreenLog screenLog = ScreenLog.mLastSelf;
        if (screenLog == null) {
            return;
        }

        screenLog.addTalkativeComponent(component);
    }

    public static void denyComponent(final String component) {
        final ScreenLog screenLog = ScreenLog.mLastSelf;
        if (screenLog == null) {
            return;
        }

        screenLog.addSilentComponent(component);
    }

    public static void message(final String component, final String msg) {
        final ScreenLog screenLog = ScreenLog.mLastSelf;
        if (screenLog == null) {
            return;
        }

        if (screenLog.canPrintMessage(component)) {
            screenLog.printMessage(msg);
        }
    }

    public static ScreenLog instance() {
        return mLastSelf;
    }

    /**
     * Every constructor call overwrites this, so a newer ScreenLog takes over all static calls
     * from the older one; nothing here resets it to null.
     */
    private static ScreenLog mLastSelf = null;

    public ScreenLog(Activity activity) {
        mLastSelf = this;
        mActivity = activity;
        mAllComponentsAreSilent = false;
        mTalkativeComponents = new HashSet<>();
        mSilentComponents = new HashSet<>();
    }

    /**
     * A second call without hide returns early, and the inflated view and text view are kept
     * across hide/show cycles, so text already logged is still there when the panel is shown
     * again.
     */
    public void show(final ViewGroup root) {
        if (mIsShown) {
            return;
        }

        final LayoutInflater inflater = mActivity.getLayoutInflater();

        if (mMainView == null) {
            // Inflated without a parent; the view is attached to the container only by addView
            // below.
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_screen_log, null);
        }

        mRoot = root;
        prepare();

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

    private void setSilentFlag(final boolean value) {
        mAllComponentsAreSilent = value;
    }

    private void addTalkativeComponent(final String component) {
        mTalkativeComponents.add(component);
    }

    private void addSilentComponent(final String component) {
        mSilentComponents.add(component);
    }

    /**
     * Example: with the silent flag on and allow set {"A"}, "A" prints and "B" does not; with the
     * flag off and deny set {"B"}, "A" prints and "B" does not. The sets are checked separately,
     * so deny entries have no effect while the flag is on, and allow entries none while it is off.
     */
    private boolean canPrintMessage(final String component) {
        if (mAllComponentsAreSilent) {
            if (!mTalkativeComponents.contains(component)) {
                return false;
            }
        } else {
            if (mSilentComponents.contains(component)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Posted to the UI thread so message may be called from any thread. The current text is read
     * inside the task, so posted appends apply in posting order. Each message goes on a new line
     * after the existing text, and the task relies on show having run prepare to look up the text
     * view.
     */
    private void printMessage(final String msg) {
        final Runnable task = new Runnable() {
            public void run() {
                ScreenLog.this.mScreenLogText.setText(ScreenLog.this.mScreenLogText.getText().toString() + "\n" + msg);
            }
        };

        mActivity.runOnUiThread(task);
    }

    private void prepare() {
        if (mScreenLogText == null) {
            mScreenLogText = (TextView)mMainView.findViewById(R.id.ScreenLog);
        }
    }

    private Activity mActivity = null;
    private boolean mIsShown = false;

    private ViewGroup mRoot = null;

    private View mMainView = null;
    private TextView mScreenLogText = null;

    private boolean mAllComponentsAreSilent = false;
    private HashSet<String> mTalkativeComponents = null;
    private HashSet<String> mSilentComponents = null;
}
