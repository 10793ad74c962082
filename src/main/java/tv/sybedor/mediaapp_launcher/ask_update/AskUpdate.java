/*
 * Shows a modal update prompt inside a supplied root ViewGroup for one of four targets: the media
 * app, the launcher, firmware or Google services. Each target has a delay variant with Update and
 * Delay buttons and a forced variant with only an Update button. The constructor inflates the main
 * view and caches fonts, animations and child views. show() rebuilds buttons and texts through
 * prepare(), attaches the view once, animates it in and, for media app and Google services modes,
 * subscribes to package-change reports; hide() drops focus, animates out, disposes that
 * subscription and records the prompt time through AskUpdateHelper. Clicks and key-ups become
 * Router commands, either the mode's update command or BACK, and mFocus, changed only through
 * switchFocus, tracks the highlighted button.
 */
package tv.sybedor.mediaapp_launcher.ask_update;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.dorlanex.R;

public class AskUpdate implements Animation.AnimationListener, View.OnClickListener, IFragmentView {
    /**
     * Modes come in delay/forced pairs per target; the Is*Mode helpers below compare against these
     * values explicitly, so any value outside them matches no group.
     */
    public static final int MODE_DELAY = 1;
    public static final int MODE_FORCED = 2;
    public static final int MODE_LAUNCHER_DELAY = 3;
    public static final int MODE_LAUNCHER_FORCED = 4;
    public static final int MODE_FIRMWARE_DELAY = 5;
    public static final int MODE_FIRMWARE_FORCED = 6;
    public static final int MODE_GOOGLE_SERVICE_DELAY = 7;
    public static final int MODE_GOOGLE_SERVICE_FORCED = 8;

    /**
     * FOCUS_NO means no button is highlighted; leaving it makes switchFocus play the "stay"
     * unfocus animation on both buttons.
     */
    private static final int FOCUS_NO = 0;
    private static final int FOCUS_UPDATE = 1;
    private static final int FOCUS_DELAY = 2;

    private MainActivity mActivity = null;
    private boolean mIsShown = false;
    /**
     * Kept apart from mIsShown because after hide() the view stays attached until the hide
     * animation ends and the posted removal runs.
     */
    private boolean mIsAdded = false;
    private ViewGroup mRoot = null;

    private View mMainView = null;
    private Animation mAppearAnimation = null;
    private Animation mHideAnimation = null;

    /**
     * Selects the texts, the button layout, the router command, the package subscription and which
     * prompt time hide() saves.
     */
    int mMode = MODE_DELAY;
    private FontsProvider mFontsProvider = null;
    private Typeface mFont = null;
    private Typeface mFontThin = null;

    private TextView mTitle = null;
    private TextView mSubtitle = null;
    private ViewGroup mButtonsPlace = null;
    /**
     * mButtonsView1 is the single-button forced layout and mButtonsView2 the two-button delay
     * layout; mButtonsView is whichever one prepare() placed, remembered so loadViewsStateless can
     * detach it again.
     */
    private View mButtonsView1 = null;
    private View mButtonsView2 = null;
    private View mButtonsView = null;

    private Button mDelayButton = null;
    /**
     * Each button owns its animations: "unfocus" plays when focus moves off that button, "unfocus
     * stay" when focus leaves FOCUS_NO, in which case both buttons start one together.
     */
    private Animation mDelayButtonUnfocusAnimation = null;
    private Animation mDelayButtonUnfocusStayAnimation = null;

    private Button mUpdateButton = null;
    private Animation mUpdateButtonUnfocusAnimation = null;
    private Animation mUpdateButtonUnfocusStayAnimation = null;

    private int mFocus = FOCUS_NO;

    private final AskUpdateHelper mAskUpdateHelper;
    private final Router mRouter;
    private final AppUpdateReceiver mAppUpdateReceiver;
    /**
     * Assigned by show() only in media app and Google services modes; launcher and firmware modes
     * leave it as it was, and hide() disposes it if still active.
     */
    private Disposable mAppUpdateDisp;

    /**
     * Media app version code when this object was built, or -1 if it was not found; handleChanges
     * compares fresh readings against it.
     */
    private int mMediaappVersion = -1;

    public AskUpdate(MainActivity activity, int mode, ViewGroup root, AskUpdateHelper askUpdateHelper) {
        mActivity = activity;
        mMode = mode;
        this.mRoot = root;
        LauncherApp app = (LauncherApp)mActivity.getApplication();
        mRouter = app.getRouter();
        mFontsProvider = app.getFontsProvider();

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update, null);
        }

        // Must run after mMainView is inflated and mFontsProvider is set, because it looks up
        // child views and applies fonts.
        loadViewsStateless();
        this.mAppUpdateReceiver = app.getAppUpdateReceiver();
        // The snapshot is taken once here, not on each show(), so a later show compares against
        // the version seen at construction.
        InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(activity);
        mMediaappVersion = mediaapp != null ? mediaapp.versionCode() : -1;
        this.mAskUpdateHelper = askUpdateHelper;
    }

    @Override
    public String getTag() {
        // The fully qualified class name, so every instance reports the same tag.
        return getClass().getName();
    }

    @Override
    public void show()
    {
        // Repeated show() calls while visible do nothing, so the view and subscription are not
        // doubled.
        if (mIsShown)
            return;

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update, null);
        }

        // Buttons, texts and initial focus are set before the view is attached and animated in.
        prepare();

        if (!mIsAdded) {
            mRoot.addView(mMainView);
            mIsAdded = true;
        }

        if (mAppearAnimation != null) {
            // Listener is set so onAnimationEnd is called; for the appear animation that callback
            // does nothing.
            mAppearAnimation.setAnimationListener(this);
            mMainView.startAnimation(mAppearAnimation);
        }
        // Media app modes close when the media app package changes to a newer or missing version;
        // Google services modes close when the com.google.android.gms package is replaced. Errors
        // and completion of the stream are ignored.
        if (IsApplicationMode(mMode)) {
            mAppUpdateDisp = mAppUpdateReceiver.getChanges()
                    .filter(p -> p.packageId.equals(MediaAppPackage.GetPackageName()))
                    .subscribe(p -> handleChanges(),
                            error -> {},
                            () -> {});
        } else if (IsGoogleServicesMode(mMode)) {
            mAppUpdateDisp = mAppUpdateReceiver.getChanges()
                    .filter(p -> p.packageId.equals("com.google.android.gms"))
                    .subscribe(this::handleGoogleServiceChanges,
                            error -> {},
                            () -> {});
        }
        mIsShown = true;
    }

    @Override
    public void hide()
    {
        if (!mIsShown)
            return;

        // Cleared first so a second hide() returns at the guard above.
        mIsShown = false;

        // Unfocuses the highlighted button and leaves mFocus at FOCUS_NO, so the next prepare()
        // plays the stay animation on both buttons before focusing Update.
        switchFocus(FOCUS_NO);
        // With a hide animation the view is removed in onAnimationEnd; without one it is removed
        // at once.
        if (mHideAnimation != null) {
            mHideAnimation.setAnimationListener(this);
            mMainView.startAnimation(mHideAnimation);
        }
        else {
            mRoot.removeView(mMainView);
            mIsAdded = false;
        }
        if (mAppUpdateDisp != null && !mAppUpdateDisp.isDisposed()) {
            mAppUpdateDisp.dispose();
        }

        // Runs on every hide() that passes the guard, whichever button or package change led to
        // it.
        saveAskUpdateTime();
    }

    public void onAnimationStart(Animation animation) { }

    public void onAnimationEnd(Animation animation) {
        // Only the end of the hide animation detaches the view; removal is posted to the root's
        // queue so it runs after this callback returns instead of inside it.
        if (animation == mHideAnimation)
            mRoot.post(() -> {
                mRoot.removeView(mMainView);
                mIsAdded = false;
            });
    }

    public void onAnimationRepeat(Animation animation) { }

    public void onClick(View v) {
        // Update buttons of both layouts send the mode's update command, skipped if the mode maps
        // to none; Delay sends BACK like a back key.
        if (v.getId() == R.id.AskUpdate1Update ||
                v.getId() == R.id.AskUpdate2Update)
        {
            Command command = modeToRouterCommand(mMode);
            if (command != null) {
                mRouter.putCommand(command);
            }
        }
        else if (v.getId() == R.id.AskUpdate2Delay)
        {
            mRouter.putCommand(Command.BACK);
        }
    }

    /**
     * Returns true when the key was consumed. Example in a delay mode with Update focused: the
     * first Back moves focus to Delay and returns true, the second sends BACK. In forced modes
     * back keys return false and the caller decides.
     */
    public boolean processKeyUp(int keyCode)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
                if (IsDelayedMode(mMode)) {
                    if (mFocus == FOCUS_UPDATE) {
                        switchFocus(FOCUS_DELAY);
                        return true;
                    }
                    else if (mFocus == FOCUS_DELAY) {
                        mRouter.putCommand(Command.BACK);
                        return true;
                    }
                }
                break;
            // Confirm keys act on the focused button; with FOCUS_NO, or an update command of null,
            // they fall through and return false.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                if (mFocus == FOCUS_UPDATE) {
                    Command command = modeToRouterCommand(mMode);
                    if (command != null) {
                        mRouter.putCommand(command);
                        return true;
                    }
                }
                else if (mFocus == FOCUS_DELAY) {
                    mRouter.putCommand(Command.BACK);
                    return true;
                }
                break;
            // Left moves focus from Update to Delay and Right moves it back, only in delay modes,
            // since forced modes have no Delay button.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (IsDelayedMode(mMode)) {
                    if (mFocus == FOCUS_UPDATE) {
                        switchFocus(FOCUS_DELAY);
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (IsDelayedMode(mMode)) {
                    if (mFocus == FOCUS_DELAY) {
                        switchFocus(FOCUS_UPDATE);
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    public static boolean IsApplicationMode(int mode) {
        return mode == MODE_DELAY || mode == MODE_FORCED;
    }

    public static boolean IsLauncherMode(int mode) {
        return mode == MODE_LAUNCHER_DELAY || mode == MODE_LAUNCHER_FORCED;
    }

    public static boolean IsFirmwareMode(int mode) {
        return mode == MODE_FIRMWARE_DELAY || mode == MODE_FIRMWARE_FORCED;
    }

    public static boolean IsGoogleServicesMode(int mode) {
        return mode == MODE_GOOGLE_SERVICE_DELAY || mode == MODE_GOOGLE_SERVICE_FORCED;
    }

    /**
     * A mode outside the defined values is neither delayed nor forced, so prepare() places no
     * buttons for it.
     */
    public static boolean IsDelayedMode(int mode) {
        return mode == MODE_DELAY ||
                mode == MODE_LAUNCHER_DELAY ||
                mode == MODE_FIRMWARE_DELAY ||
                mode == MODE_GOOGLE_SERVICE_DELAY;
    }

    public static boolean IsForcedMode(int mode) {
        return mode == MODE_FORCED ||
                mode == MODE_LAUNCHER_FORCED ||
                mode == MODE_FIRMWARE_FORCED ||
                mode == MODE_GOOGLE_SERVICE_FORCED;
    }

    /**
     * Rebuilds the mode-dependent part of the view on each show(): detaches the previous buttons
     * view, picks and wires the layout, tints the buttons, sets title and subtitle, then focuses
     * Update.
     */
    private void prepare() {
        loadViewsStateless();

        // Reset so a mode that matches no group leaves both buttons null, which switchFocus,
        // onClick and processKeyUp then skip.
        mButtonsView = null;
        mDelayButton = null;
        mUpdateButton = null;

        if (IsDelayedMode(mMode)) {
            mButtonsView = mButtonsView2;
        } else if (IsForcedMode(mMode)) {
            mButtonsView = mButtonsView1;
        }
        if (mButtonsView != null) {

            // Delay layout wires both buttons; the forced layout wires only Update and leaves
            // mDelayButton null.
            if (IsDelayedMode(mMode)) {
                mDelayButton = mButtonsView.findViewById(R.id.AskUpdate2Delay);
                mDelayButton.setTypeface(mFont);
                mDelayButton.setOnClickListener(this);

                mUpdateButton = mButtonsView.findViewById(R.id.AskUpdate2Update);
                mUpdateButton.setTypeface(mFont);
                mUpdateButton.setOnClickListener(this);

                if (mMode == MODE_DELAY) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_DELAY");
                } else if (mMode == MODE_LAUNCHER_DELAY) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_LAUNCHER_DELAY");
                } else if (mMode == MODE_FIRMWARE_DELAY) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FIRMWARE_DELAY");
                } else if (mMode == MODE_GOOGLE_SERVICE_DELAY) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_GOOGLE_SERVICES_DELAY");
                }
            }
            else if (IsForcedMode(mMode)) {
                mUpdateButton = mButtonsView.findViewById(R.id.AskUpdate1Update);
                mUpdateButton.setTypeface(mFont);
                mUpdateButton.setOnClickListener(this);

                if (mMode == MODE_FORCED) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FORCED");
                } else if (mMode == MODE_LAUNCHER_FORCED) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_LAUNCHER_FORCED");
                } else if (mMode == MODE_FIRMWARE_FORCED) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FIRMWARE_FORCED");
                } else if (mMode == MODE_GOOGLE_SERVICE_FORCED) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_GOOGLE_SERVICES_FORCED");
                }
            }

            // Adding a view that already has a parent throws IllegalStateException, which is why
            // loadViewsStateless detaches the previous mButtonsView first.
            mButtonsPlace.addView(mButtonsView);
        }

        if (mDelayButton != null) {
            // MULTIPLY tints each button's background drawable with the button_focus colour.
            int delayButtonFocus = mActivity.getResources().getColor(R.color.button_focus);
            mDelayButton.getBackground().setColorFilter(delayButtonFocus, PorterDuff.Mode.MULTIPLY);
        }
        if (mUpdateButton != null) {
            int updateButtonFocus = mActivity.getResources().getColor(R.color.button_focus);
            mUpdateButton.getBackground().setColorFilter(updateButtonFocus, PorterDuff.Mode.MULTIPLY);
        }

        // The title depends only on the target group, while the subtitle below depends on the
        // exact mode; an unknown mode gets empty text in both.
        if (IsApplicationMode(mMode)) {
            String str = mActivity.getString(R.string.ask_update_title);
            mTitle.setText(str);
        }
        else if (IsLauncherMode(mMode)){
            String str = mActivity.getString(R.string.ask_update_title_launcher);
            mTitle.setText(str);
        }
        else if (IsFirmwareMode(mMode)){
            String str = mActivity.getString(R.string.ask_update_title_firmware);
            mTitle.setText(str);
        }
        else if (IsGoogleServicesMode(mMode)){
            String str = mActivity.getString(R.string.ask_update_title_google_services);
            mTitle.setText(str);
        }
        else  {
            String str = "";
            mTitle.setText(str);
        }

        if (mMode == MODE_DELAY) {
            String str = mActivity.getString(R.string.ask_update_subtitle_delay);
            mSubtitle.setText(str);
        } else if (mMode == MODE_LAUNCHER_DELAY) {
            String str = mActivity.getString(R.string.ask_update_subtitle_delay_launcher);
            mSubtitle.setText(str);
        } else if (mMode == MODE_FIRMWARE_DELAY) {
            String str = mActivity.getString(R.string.ask_update_subtitle_delay_firmware);
            mSubtitle.setText(str);
        } else if (mMode == MODE_GOOGLE_SERVICE_DELAY) {
            String str = mActivity.getString(R.string.ask_update_subtitle_delay_google_services);
            mSubtitle.setText(str);
        } else if (mMode == MODE_FORCED) {
            String str = mActivity.getString(R.string.ask_update_subtitle_forced);
            mSubtitle.setText(str);
        } else if (mMode == MODE_LAUNCHER_FORCED) {
            String str = mActivity.getString(R.string.ask_update_subtitle_forced_launcher);
            mSubtitle.setText(str);
        } else if (mMode == MODE_FIRMWARE_FORCED) {
            String str = mActivity.getString(R.string.ask_update_subtitle_forced_firmware);
            mSubtitle.setText(str);
        } else if (mMode == MODE_GOOGLE_SERVICE_FORCED) {
            String str = mActivity.getString(R.string.ask_update_subtitle_forced_google_services);
            mSubtitle.setText(str);
        } else {
            String str = "";
            mSubtitle.setText(str);
        }

        // Every mode starts with Update focused; coming from FOCUS_NO, both buttons first play the
        // stay animation.
        switchFocus(FOCUS_UPDATE);
    }

    /**
     * Fonts are fetched once and reused across later prepare() calls.
     */
    private void loadFonts() {
        if (mFont == null)
            mFont = mFontsProvider.getFont(FontsProvider.FontType.BASE);
        if (mFontThin == null)
            mFontThin = mFontsProvider.getFont(FontsProvider.FontType.BASE_THIN);
    }

    /**
     * Called from the constructor and from each prepare(); each cached object is created only when
     * still null, so repeated calls add only the detaching of the current buttons view.
     */
    private void loadViewsStateless() {
        loadFonts();

        if (mAppearAnimation == null) {
            mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        }
        if (mHideAnimation == null) {
            mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);
        }

        if (mTitle == null) {
            mTitle = mMainView.findViewById(R.id.AskUpdateTitle);
            mTitle.setTypeface(mFont);
        }
        if (mSubtitle == null) {
            mSubtitle = mMainView.findViewById(R.id.AskUpdateSubtitle);
            mSubtitle.setTypeface(mFont);
        }
        // Skipped on the constructor call, where mButtonsPlace is still null; later it removes the
        // layout that the last prepare() added.
        if (mButtonsPlace != null && mButtonsView != null)
            mButtonsPlace.removeView(mButtonsView);
        if (mButtonsPlace == null) {
            mButtonsPlace = mMainView.findViewById(R.id.AskUpdateButtonsPlace);
        }

        LayoutInflater inflater = mActivity.getLayoutInflater();

        if (mButtonsView1 == null) {
            mButtonsView1 = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_1, null);
        }
        if (mButtonsView2 == null) {
            mButtonsView2 = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_2, null);
        }
        if (mDelayButtonUnfocusAnimation == null) {
            mDelayButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
        }
        if (mDelayButtonUnfocusStayAnimation == null) {
            mDelayButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
        }

        if (mUpdateButtonUnfocusAnimation == null) {
            mUpdateButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
        }
        if (mUpdateButtonUnfocusStayAnimation == null) {
            mUpdateButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
        }
    }

    /**
     * Works in two phases: unfocus the old button, then focus the new one. Example from
     * FOCUS_UPDATE to FOCUS_DELAY: Update loses focusability and plays its unfocus animation, then
     * Delay becomes focusable, requests focus and has its animation cleared.
     */
    private void switchFocus(int focus) {
        // Leaving FOCUS_NO dims both buttons with the stay animation, so whichever is not focused
        // next keeps the unfocused look.
        if (mFocus  == FOCUS_NO) {
            if (mUpdateButton != null) {
                mUpdateButton.setFocusable(false);
                mUpdateButton.setFocusableInTouchMode(false);
                mUpdateButton.clearFocus();
                mUpdateButton.startAnimation(mUpdateButtonUnfocusStayAnimation);
            }
            if (mDelayButton != null) {
                mDelayButton.setFocusable(false);
                mDelayButton.setFocusableInTouchMode(false);
                mDelayButton.clearFocus();
                mDelayButton.startAnimation(mDelayButtonUnfocusStayAnimation);
            }
        }
        if (mFocus  == FOCUS_UPDATE) {
            if (mUpdateButton != null) {
                mUpdateButton.setFocusable(false);
                mUpdateButton.setFocusableInTouchMode(false);
                mUpdateButton.clearFocus();
                mUpdateButton.startAnimation(mUpdateButtonUnfocusAnimation);
            }
        }
        if (mFocus == FOCUS_DELAY) {
            if (mDelayButton != null) {
                mDelayButton.setFocusable(false);
                mDelayButton.setFocusableInTouchMode(false);
                mDelayButton.clearFocus();
                mDelayButton.startAnimation(mDelayButtonUnfocusAnimation);
            }
        }

        // Set before the second phase, which reads the new value; switching to the same focus
        // starts an unfocus animation that the second phase clears again.
        mFocus = focus;

        if (mFocus == FOCUS_UPDATE) {
            if (mUpdateButton != null) {
                mUpdateButton.setFocusable(true);
                mUpdateButton.setFocusableInTouchMode(true);
                mUpdateButton.requestFocus();
                mUpdateButton.clearAnimation();
            }
        }
        if (mFocus == FOCUS_DELAY) {
            if (mDelayButton != null) {
                mDelayButton.setFocusable(true);
                mDelayButton.setFocusableInTouchMode(true);
                mDelayButton.requestFocus();
                mDelayButton.clearAnimation();
            }
        }
    }

    /**
     * Delay and forced variants of a target share one command; an unknown mode yields null and
     * callers then send nothing.
     */
    private Command modeToRouterCommand(int mode) {
        switch (mode) {
            case MODE_DELAY:
            case MODE_FORCED:
                return Command.UPDATE_MEDIAAPP;
            case MODE_LAUNCHER_DELAY:
            case MODE_LAUNCHER_FORCED:
                return Command.UPDATE_LAUNCHER;
            case MODE_FIRMWARE_DELAY:
            case MODE_FIRMWARE_FORCED:
                return Command.UPDATE_FIRMWARE_FROM_ASK_UPDATE_VIEW;
            case MODE_GOOGLE_SERVICE_DELAY:
            case MODE_GOOGLE_SERVICE_FORCED:
                return Command.UPDATE_GOOGLE_SERVICES;
            default:
                return null;
        }
    }

    /**
     * Only ACTION_PACKAGE_REPLACED closes the prompt; other reported actions for the package are
     * ignored.
     */
    private void handleGoogleServiceChanges(AppUpdateReceiver.AppUpdateReport report) {
        if(report.action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            mRouter.putCommand(Command.BACK);
        }
    }

    /**
     * Sends BACK when the media app is now missing, newly installed, or has a higher version code.
     * Example: snapshot 41, reading 42 sends BACK, while a reading of 41 leaves the prompt open.
     */
    private void handleChanges() {
        InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(mActivity);
        int mediaappVersion = mediaapp != null ? mediaapp.versionCode() : -1;
        if (mediaappVersion == -1) {
            mRouter.putCommand(Command.BACK);
        } else if (mMediaappVersion == -1 && mediaappVersion > 0) {
            mRouter.putCommand(Command.BACK);
        } else if (mMediaappVersion < mediaappVersion){
            mRouter.putCommand(Command.BACK);
        }
    }

    /**
     * Records the time for the current mode's target through AskUpdateHelper; an unknown mode
     * records nothing.
     */
    private void saveAskUpdateTime() {
        switch (mMode) {
            case MODE_DELAY:
            case MODE_FORCED:
                mAskUpdateHelper.saveMediaappUpdateTime();
                break;
            case MODE_LAUNCHER_DELAY:
            case MODE_LAUNCHER_FORCED:
                mAskUpdateHelper.saveLauncherUpdateTime();
                break;
            case MODE_FIRMWARE_DELAY:
            case MODE_FIRMWARE_FORCED:
                mAskUpdateHelper.saveFirmwareUpdateTime();
                break;
            case MODE_GOOGLE_SERVICE_DELAY:
            case MODE_GOOGLE_SERVICE_FORCED:
                mAskUpdateHelper.saveGoogleServicesUpdateTime();
                break;
        }
    }
}
