/*
 * Shows and hides an About screen with three title tabs (service, updating, diagnostic) and a
 * content area, inflated once and attached to a root ViewGroup supplied by the caller. show() adds
 * and animates the view, then opens the updating page if hasAnyUpdate() finds a pending update, or
 * the service page if not. Key presses go to the inner AboutFocusController while a tab title
 * holds focus, and otherwise to the fragment in the content area. The controller's state table
 * moves between tabs, and each state's handler swaps the fragment. hide() either removes the view
 * at once or removes it, along with every tab fragment, after the hide animation ends.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.focus.BaseFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.focus.IHasFocusController;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.dorlanex.R;

public class About implements IFragmentView, IHasFocusController {
    /**
     * Each tag both finds an existing fragment in the FragmentManager and picks which fragment
     * class showFragment creates.
     */
    private static final String SERVICE_FRAGMENT = "service";
    private static final String UPDATING_FRAGMENT = "updating";
    private static final String DIAGNOSTIC_FRAGMENT = "diagnostic";

    private final Router mRouter;

    private Activity mActivity = null;
    private ViewGroup mRoot = null;
    private View mMainView = null;

    //views
    private TextView mServiceTitleView;
    private TextView mUpdatingTitleView;
    private TextView mDiagnosticTitleView;

    private Animation mAppearAnimation;
    private Animation mHideAnimation;

    /**
     * mIsShown tracks the logical shown state, while mIsAdded tracks whether mMainView is attached
     * to mRoot; the two differ while the hide animation runs, when the view stays attached but
     * counts as hidden.
     */
    private boolean mIsShown;
    private boolean mIsAdded;

    /**
     * Created in loadViews, so it is null if the layout failed to inflate.
     */
    private AboutFocusController mFocusController;

    public About(Activity activity, ViewGroup root) {
        mActivity = activity;
        mRoot = root;

        Application app = mActivity.getApplication();
        mRouter = ((LauncherApp) app).getRouter();

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if(mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);
        }
        // loadViews must run after inflation, because it looks up the title views and builds the
        // focus controller from mMainView.
        loadViews();
    }

    @Override
    public String getTag() {
        return this.getClass().getName();
    }

    @Override
    public void show() {
        if(mIsShown) return;
        LayoutInflater inflater = mActivity.getLayoutInflater();
        if(mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);
        }
        // Skipping addView when the view is still attached covers show() being called during the
        // hide animation, before the posted removal has run.
        if(!mIsAdded) {
            mRoot.addView(mMainView);
            mIsAdded = true;
        }
        if(mAppearAnimation != null) {
            mMainView.startAnimation(mAppearAnimation);
        }
        mIsShown = true;

        // Focus changes are posted because showFragment's commit() does not apply the replace at
        // once; the deferred TO_UPDATE_TAB step then asks the updating fragment to take focus, and
        // falls back to the UPDATE title if it cannot.
        if (hasAnyUpdate()) {

            showFragment(UPDATING_FRAGMENT, false);
            mRoot.post(() -> {
                //correct focus first set for disabling focus for this case
                mFocusController.setFocus(AboutFocusController.State.UPDATE);
                mFocusController.setFocus(AboutFocusController.State.TO_UPDATE_TAB);
            });
        } else {
            showFragment(SERVICE_FRAGMENT, false);
            // On this path focus is set directly, because the service tab needs no handoff into
            // fragment content.
            mFocusController.setFocus(AboutFocusController.State.SERVICE);
        }
    }

    @Override
    public void hide() {
        if(!mIsShown) return;
        mIsShown = false;
        // With an animation, detaching the view and resetting mIsAdded are left to the hide
        // animation's end listener set in loadViews.
        if(mHideAnimation != null) {
            mMainView.startAnimation(mHideAnimation);
        } else {
            mRoot.removeView(mMainView);
            mIsAdded = false;
        }
    }

    @Override
    public boolean processKeyUp(int key) {
        // The back, B and escape keys are always consumed and become a Router BACK command,
        // whatever holds focus.
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                mRouter.putCommand(Command.BACK);
                return true;
            default:
                if (mFocusController.hasFocus()) {
                    return mFocusController.handleEvent(key);
                } else {
                    // When no tab title holds focus, the key is forwarded to whichever fragment
                    // currently occupies ContentView, if that fragment has its own focus
                    // controller.
                    Fragment currentFragment = mActivity.getFragmentManager().findFragmentById(R.id.ContentView);
                    if (currentFragment instanceof IHasFocusController) {
                        ((IHasFocusController) currentFragment).getFocusController().handleEvent(key);
                    }
                }
        }

        return false;
    }

    /**
     * Detaching and reattaching the updating fragment rebuilds its view, and then focus is handed
     * back into it the same way show() does.
     */
    public void reloadUpdatingFragment() {
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(UPDATING_FRAGMENT);
        if (fragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.detach(fragment).commitNow();
            ft.attach(fragment).commitNow();
        }
        mRoot.post(() -> {
            //correct focus first set for disabling focus for this case
            mFocusController.setFocus(AboutFocusController.State.UPDATE);
            mFocusController.setFocus(AboutFocusController.State.TO_UPDATE_TAB);
        });
    }

    /**
     * Reports a pending update in the order mediaapp, launcher, firmware, returning at the first
     * one found. A missing installed app counts as version -1, so any available version is newer.
     * For example, with installed code 120 and updater code 121, 120 < 121 gives true. A false
     * hasCurrentVersion() means no update for that package.
     */
    private boolean hasAnyUpdate() {
        LauncherApp app = (LauncherApp) mActivity.getApplication();

        /* Mediaapp update */
        boolean hasMediaappUpdate = false;
        // The mediaapp check is skipped unless this condition holds, and hasMediaappUpdate then
        // stays false.
        if (!LauncherApp.isSmotreshka() || DefaultAppUpdater.IsNativePackageDefaultApp()) {
            InstalledApplication installedApp = InstalledApplicationsList.mediaapp(mActivity);
            int installedVersion = installedApp == null ? -1 : installedApp.versionCode();
            Updater mediaappUpdater = app.getMediaappUpdater();
            hasMediaappUpdate =
                    mediaappUpdater.hasCurrentVersion() &&
                            installedVersion < mediaappUpdater
                                    .currentVersionCode();
        }
        if (hasMediaappUpdate)
            return true;

        /* Launcher update */
        InstalledApplication installedApp = InstalledApplicationsList.app(mActivity, mActivity.getPackageName());
        Updater launcherUpdater = app.getLauncherUpdater();
        int installedVersionCode = installedApp != null ? installedApp.versionCode() : -1;
        boolean hasLauncherUpdate =
                launcherUpdater.hasCurrentVersion() &&
                        installedVersionCode < launcherUpdater.currentVersionCode();
        if (hasLauncherUpdate)
            return true;

        /* Firmware update */
        if (app.getFirmwareUpdater().isReadyToUpdate())
            return true;
        return false;
    }

    private void loadViews() {
        if(mMainView == null) return;

        //load animations
        mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);
        // When the hide animation ends, the work is posted so that the fragments are removed and
        // the view is detached outside the animation callback; mIsAdded resets only then.
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if(mRoot != null) mRoot.post(() -> {
                    removeAllFragments();

                    mRoot.removeView(mMainView);
                    mIsAdded = false;
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        //load views to variables
        mServiceTitleView = (TextView) mMainView.findViewById(R.id.AboutServiceTitle);
        mUpdatingTitleView = (TextView) mMainView.findViewById(R.id.UpdatingTitle);
        mDiagnosticTitleView = (TextView) mMainView.findViewById(R.id.DiagnosticTitle);

        mFocusController = new AboutFocusController();
    }

    /**
     * Only the given title stays focusable and takes focus, so D-pad focus cannot stray to the
     * other tabs; passing null makes all three unfocusable.
     */
    private void disableAndChangeFocus(TextView view) {
        mServiceTitleView.setFocusable(false);
        mUpdatingTitleView.setFocusable(false);
        mDiagnosticTitleView.setFocusable(false);

        if (view != null) {
            view.setFocusable(true);
            view.requestFocus();
        }
    }

    /**
     * Reuses a fragment already registered under the tag, or creates one for a known tag; an
     * unknown tag leaves fragment null and nothing is committed. Animated fades are used only when
     * the user switches tabs, not on the first show.
     */
    private void showFragment(String tag, boolean isAnimated) {
        FragmentManager fm = mActivity.getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment == null) {
            switch (tag) {
                case SERVICE_FRAGMENT:
                    fragment = new AboutServiceFragment();
                    break;
                case UPDATING_FRAGMENT:
                    fragment = new UpdatingFragment();
                    break;
                case DIAGNOSTIC_FRAGMENT:
                    fragment = new DiagnosticFragment();
                    break;
            }
        }

        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.ContentView, fragment, tag);
            if (isAnimated) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            ft.commit();
        }
    }

    private void removeAllFragments() {
        FragmentManager fm = mActivity.getFragmentManager();

        // Each fragment found is removed in its own committed transaction.
        for (String tag : new String[] {SERVICE_FRAGMENT, UPDATING_FRAGMENT, DIAGNOSTIC_FRAGMENT}) {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
            }
        }
    }

    @Override
    public BaseFocusController getFocusController() {
        return mFocusController;
    }

    /**
     * Maps the integer states to the three title views and to handlers; TO_UPDATE_TAB has no view
     * and exists only to run the focus handoff into the updating fragment.
     */
    public class AboutFocusController extends BaseFocusController {
        //states
        private abstract class State {
            static final int SERVICE = 0;
            static final int UPDATE = 1;
            static final int DIAGNOSTIC = 2;
            static final int TO_UPDATE_TAB = 3;
        }

        @Override
        public void initViewMap(Map<Integer, View> viewMap) {
            viewMap.put(State.SERVICE, mServiceTitleView);
            viewMap.put(State.UPDATE, mUpdatingTitleView);
            viewMap.put(State.DIAGNOSTIC, mDiagnosticTitleView);
        }

        @Override
        public int[] getInitialState() {
            // The controller starts on the service tab before show() sets its real state.
            return new int[] {State.SERVICE};
        }

        @Override
        public void initEventHandlers(Map<Integer, IEventHandler> eventHandlers) {
            IEventHandler showServiceFragmentHandler = e -> showFragment(SERVICE_FRAGMENT, true);
            IEventHandler showUpdatingFragmentHandler = e -> showFragment(UPDATING_FRAGMENT, true);
            IEventHandler showDiagnosticFragmentHandler = e -> showFragment(DIAGNOSTIC_FRAGMENT, true);
            // Tries to pass focus from this controller into the updating fragment's controller; if
            // the fragment is absent, has no controller, or refuses, focus returns to the UPDATE
            // title.
            IEventHandler focusToUpdateContentHandler = e -> {
                Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(UPDATING_FRAGMENT);
                boolean success = false;
                if (fragment instanceof IHasFocusController) {
                    IHasFocusController focusController = (IHasFocusController) fragment;
                    success = focusController.getFocusController().passFocusFrom(this);
                }

                if (!success) {
                    //focus to Update tab
                    setFocus(State.UPDATE);
                }
            };

            eventHandlers.put(State.SERVICE, showServiceFragmentHandler);
            eventHandlers.put(State.UPDATE, showUpdatingFragmentHandler);
            eventHandlers.put(State.DIAGNOSTIC, showDiagnosticFragmentHandler);
            eventHandlers.put(State.TO_UPDATE_TAB, focusToUpdateContentHandler);
        }

        @Override
        public void initStateTable(List<TableRow> stateTable) {
            // Left and right cycle through the tabs and wrap around: SERVICE, UPDATE, DIAGNOSTIC,
            // then back to SERVICE. For example, DIAGNOSTIC plus right gives SERVICE. Down works
            // only from UPDATE, into its content.
            stateTable.add(new TableRow(State.SERVICE, KeyEvent.KEYCODE_DPAD_RIGHT, new int[] {State.UPDATE}));
            stateTable.add(new TableRow(State.SERVICE, KeyEvent.KEYCODE_DPAD_LEFT, new int[] {State.DIAGNOSTIC}));
            stateTable.add(new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_RIGHT, new int[] {State.DIAGNOSTIC}));
            stateTable.add(new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_LEFT, new int[] {State.SERVICE}));
            stateTable.add(new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_DOWN, new int[] {State.TO_UPDATE_TAB}));
            stateTable.add(new TableRow(State.DIAGNOSTIC, KeyEvent.KEYCODE_DPAD_RIGHT, new int[] {State.SERVICE}));
            stateTable.add(new TableRow(State.DIAGNOSTIC, KeyEvent.KEYCODE_DPAD_LEFT, new int[] {State.UPDATE}));
        }

        @Override
        public void focusPassed() {

        }

        @Override
        public void focusReturned() {
            disableAndChangeFocus(mUpdatingTitleView);
        }
    }
}
