/*
 * Builds and drives the launcher's title panel: a title line with an optional right-hand text, a
 * subtitle and an applications button, all placed in a root ViewGroup. The constructor inflates
 * the layout and resolves the views, fonts and animations once. show() attaches the view, starts
 * the controller and subscribes to its ViewState stream, and hide() undoes each of those steps.
 * Each emitted state goes through showCurrentState to a method that sets texts, visibility, the
 * focus target and the clock. Focus is kept in mFocus, moved by D-pad keys in processKeyUp and
 * applied to the views by switchFocus.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Locale;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.Clock;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.title.TitleController.ViewState;
import tv.dorlanex.R;

/**
 * Animation end callbacks let the panel notify the controller after appearing and detach itself
 * after hiding; the touch listener is installed on the root.
 */
public class Title implements IFragmentView, Animation.AnimationListener, View.OnTouchListener {

    /**
     * Focus targets stored in mFocus: FOCUS_NO hides and unfocuses both subtitle and button,
     * FOCUS_MAIN puts focus on the subtitle, FOCUS_APPLICATIONS on the applications button.
     */
    private final static int FOCUS_NO = 0;
    private final static int FOCUS_MAIN = 1;
    private final static int FOCUS_APPLICATIONS = 2;

    private MainActivity mActivity;
    private ViewGroup mRoot;
    private TitleController mTitleController;

    /**
     * Loading-progress subscription, created only in loadingMediaapp and disposed through
     * unsubscribe by the next state or by hide; null before the first loading state.
     */
    private Disposable mLoadingDisp;

    /**
     * mIsShown follows show/hide calls, while mIsAdded tracks whether mMainView is a child of
     * mRoot; they differ while the hide animation runs, because removal waits for onAnimationEnd.
     */
    private boolean mIsShown = false;
    private boolean mIsAdded = false;

    private View mMainView = null;

    private Animation mAppearAnimation = null;
    private Animation mHideAnimation = null;

    private Typeface mFont = null;
    private Typeface mFontThin = null;
    private Typeface mTitleFont = null;
    private Typeface mSubTitleFont = null;
    private Typeface mApplicationsButtonFont = null;

    private TextView mTitle = null;
    private TextView mTitleTextRight = null;

    private TextView mSubTitle = null;
    private Animation mSubTitleAnimation = null;
    private Animation mSubTitleAnimationLong = null;
    /**
     * Set once update has started the current subtitle animation, so later update calls do not
     * restart it; cleared when the animation kind changes or the subtitle is hidden.
     */
    private boolean mIsSubtitleAnimationStarted = false;

    /**
     * Self-reposting ticker for the right-hand text, built in loadViewsStateless;
     * mLoadingAnimationIndex counts its ticks.
     */
    private Runnable mLoadingAnimation = null;
    private int mLoadingAnimationIndex = 0;

    private boolean mIsVisibleApplicationsButton = false;
    private Button mApplicationsButton = null;
    private Animation mApplicationsButtonUnfocusAnimation = null;
    private Animation mApplicationsButtonUnfocusStayAnimation = null;

    private Clock mClock;
    /**
     * Whether show() should also show the clock; the state methods set it, so a later show()
     * brings the clock back.
     */
    private boolean mIsClockVisible = false;

    private boolean mIsVisibleSubTitle = false;

    /**
     * Starting at FOCUS_MAIN means the first resume applies subtitle focus without animation.
     */
    private int mFocus = FOCUS_MAIN;

    /**
     * Wanted subtitle text and animation mode, kept apart from the TextView so update can reapply
     * them whenever visibility or focus changes.
     */
    private String mSubTitleString = "";
    private boolean mSubTitleHasAnimation = false;
    private boolean mSubTitleIsAnimationLong = false;

    /**
     * Starts as an empty Disposable so hide can dispose it even before any subscription.
     */
    private Disposable mViewStateDisp = Disposables.empty();

    /**
     * Last state handled by showCurrentState; null until the first emission and again after hide.
     */
    private ViewState mCurrentState = null;

    private boolean mEnableLoadingAnimation = false;

    /**
     * Set by the subtitle's long-click listener; the next key-up then opens the default app choice
     * instead of acting as a normal key.
     */
    private boolean mIsLongClick = false;

    /**
     * When false, the next animated switch to FOCUS_MAIN clears the subtitle animation instead of
     * starting it and resets this to true, so the suppression lasts one switch.
     */
    private boolean mIsNeedShowSubtitleAnimation = true;

    public Title(MainActivity activity, ViewGroup root, TitleController titleController){
        mActivity = activity;

        mRoot = root;
        // onTouch only acts when the touched view carries the applications button's id.
        mRoot.setOnTouchListener(this);

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // The layout is inflated without a parent; show() adds it to mRoot. loadViewsStateless
        // needs it present because it looks all views up inside it.
        if (mMainView == null)
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_title, null);
        loadViewsStateless();

        // The clock shares the root; its visibility is driven by mIsClockVisible and the state
        // methods.
        mClock = new Clock(mActivity, root);

        mTitleController = titleController;
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {

        // if showed
        if (mIsShown)
            return;

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflates only when no view exists yet; the constructor has normally done this already.
        if (mMainView == null)
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_title, null);

        // While a hide animation is still running mIsAdded stays true, so showing again reuses the
        // attached view instead of adding it a second time.
        if (!mIsAdded){
            mRoot.addView(mMainView);
            mIsAdded = true;
        }

        if (mAppearAnimation != null){
            // The listener is set on each start so onAnimationEnd can report viewDidShow once
            // appearing ends.
            mAppearAnimation.setAnimationListener(this);
            mMainView.startAnimation(mAppearAnimation);
        }

        mIsShown = true;

        if (mIsClockVisible)
            mClock.show();

        // TODO переместить отсюда
        mTitleController.start();

        // Each emission goes to showCurrentState; errors are logged to ScreenLog and the stack
        // trace, completion is ignored. hide disposes this subscription after stopping the
        // controller.
        mViewStateDisp = mTitleController.getViewState().subscribe(
                this::showCurrentState,
                throwable -> {
                    ScreenLog.message("Title", "mViewStateDisp throwable: " + throwable.getMessage());
                    throwable.printStackTrace();
                },
                () -> {}
        );
    }

    @Override
    public void resume() {
        // Reapplies the stored focus without animation, restoring the focusable flags that pause
        // removed.
        switchFocus(mFocus, false);
    }

    @Override
    public void pause() {
        // Both views become non-focusable while paused; resume turns the right one back on through
        // switchFocus.
        mTitle.setFocusable(false);
        mApplicationsButton.setFocusable(false);
    }

    @Override
    public void hide() {

        if (!mIsShown)
            return;

        // Cleared at once, but with a hide animation the view stays attached until onAnimationEnd
        // posts its removal.
        mIsShown = false;

        if (mHideAnimation != null){
            mHideAnimation.setAnimationListener(this);
            mMainView.startAnimation(mHideAnimation);
        } else {
            mRoot.removeView(mMainView);
            mIsAdded = false;
        }

        mClock.hide();

        // Clearing the stored state means the first state emitted after the next show is never
        // skipped by the equality check in showCurrentState.
        mCurrentState = null;

        // TODO переместить отсюда
        mTitleController.stop();
        mViewStateDisp.dispose();
        // Also stops a running progress subscription so it cannot write the title while hidden.
        unsubscribe(mLoadingDisp);

    }

    public ViewState getCurrentState() {
        return mCurrentState;
    }

    public void showCurrentState(ViewState state){
        // A repeated emission of the same state is ignored, so focus, subtitle and animations are
        // not reset on each one.
        if (mCurrentState == state)
            return;

        switch (state){
            case LAUNCHER_START:
                launcherStart();
                break;
            case READY:
                ready();
                break;
            case LOADING:
                loadingMediaapp();
                break;
            case LOADING_ERROR:
                loadingError();
                break;
            case INSTALL:
                installMediaapp();
                break;
            case NO_INTERNET:
                noInternet();
                break;
            case WRONG_TIME:
                wrongTime();
                break;
            case NO_SERVICE:
                noService();
                break;
        }

        // Stored after the handler runs, so getCurrentState and the back-key check in processKeyUp
        // see the new state.
        mCurrentState = state;
    }

    public void forceFocusMain(){
        // Uses the animated switch, so the button plays its unfocus animation.
        if (mFocus != FOCUS_MAIN)
            switchFocus(FOCUS_MAIN);
    }

    public void setIsVisibleTitle(boolean visible){
        // INVISIBLE rather than GONE keeps the layout space of both title texts.
        if (visible) {
            mTitle.setVisibility(View.VISIBLE);
            mTitleTextRight.setVisibility(View.VISIBLE);
        } else {
            mTitle.setVisibility(View.INVISIBLE);
            mTitleTextRight.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(String title){
        if (mTitle != null)
            mTitle.setText(title);
    }

    public void setTitle(int titleId){
        if (mTitle != null)
            mTitle.setText(mActivity.getString(titleId));
    }

    public void setTitleRightText(String text){
        if (mTitleTextRight != null)
            mTitleTextRight.setText(text);
    }

    public void setIsVisibleSubTitle(boolean visible) {
        mIsVisibleSubTitle = visible;
        // update applies the flag only while shown; otherwise it takes effect on a later update.
        update();
    }

    public void setIsVisibleApplicationsButton(boolean visible) {
        mIsVisibleApplicationsButton = visible;

        // GONE also removes the button from layout; if it held focus, focus falls back to the
        // subtitle so it never rests on a hidden button.
        if (mIsVisibleApplicationsButton)
            mApplicationsButton.setVisibility(View.VISIBLE);
        else
            mApplicationsButton.setVisibility(View.GONE);

        if (!mIsVisibleApplicationsButton && mFocus == FOCUS_APPLICATIONS) {
            switchFocus(FOCUS_MAIN);
        }
    }

    public String getTitle(){
        if (mTitle != null)
            return mTitle.getText().toString();
        else
            return "";
    }

    public String getSubTitle(){
        return mSubTitleString;
    }

    public void setSubTitle(String text){
        if (mSubTitle != null)
            mSubTitle.setText(text);
    }

    public void switchSubTitle(int subTitleId, final boolean hasAnimation, final boolean isAnimationLong) {
        switchSubTitle(mActivity.getString(subTitleId), hasAnimation, isAnimationLong);
    }

    public void switchSubTitle(String subTitle, final boolean hasAnimation, final boolean isAnimationLong) {

        // Compared before the fields are overwritten: going from long to short makes this true,
        // clearing mIsSubtitleAnimationStarted so update starts the short animation; new text with
        // the same mode keeps the running animation.
        final boolean animationTypeChanged = mSubTitleIsAnimationLong != isAnimationLong;

        mSubTitleString = subTitle;
        mSubTitleHasAnimation = hasAnimation;
        mSubTitleIsAnimationLong = isAnimationLong;

        if (animationTypeChanged)
            mIsSubtitleAnimationStarted = false;

        update();
    }

    public void update() {
        // Reconciles the subtitle view with the stored visibility, focus, text and animation
        // fields; does nothing while hidden.
        if (!mIsShown)
            return;

        // The subtitle shows only when requested and the button does not hold focus, matching
        // switchFocus, which hides it for FOCUS_APPLICATIONS.
        if (mIsVisibleSubTitle && mFocus != FOCUS_APPLICATIONS) {
            mSubTitle.setVisibility(View.VISIBLE);
            if (mSubTitleHasAnimation) {
                // The started flag keeps one animation run per mode instead of restarting on each
                // update.
                if (!mIsSubtitleAnimationStarted) {
                    setupTitleAnimation(mSubTitleIsAnimationLong);
                    mIsSubtitleAnimationStarted = true;
                }
            } else {
                // Without animation the subtitle stays static and the flag resets, so turning
                // animation back on starts it fresh.
                mSubTitle.clearAnimation();
                mIsSubtitleAnimationStarted = false;
            }
            setSubTitle(mSubTitleString);
        } else {
            mSubTitle.clearAnimation();
            mIsSubtitleAnimationStarted = false;
            mSubTitle.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the appear animation reports viewDidShow to the controller.
        if (animation == mAppearAnimation) {
            mTitleController.viewDidShow();
        }

        if (animation == mHideAnimation) {
            // Removal is posted to the root rather than done inside the animation callback, so the
            // view tree changes after the callback returns.
            mRoot.post(() -> {
                mRoot.removeView(mMainView);
                mIsAdded = false;
            });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the ACTION_UP of a gesture counts as a press; other actions are passed on by
        // returning false.
        if (motionEvent.getAction() != MotionEvent.ACTION_UP)
            return false;

        if (view.getId() == mApplicationsButton.getId()){
            mTitleController.pressAllApplications();
            return true;
        }

        return false;
    }

    @Override
    public boolean processKeyUp(int keycode) {
        // A key-up after a subtitle long click opens the default app choice and consumes the flag;
        // returning false leaves the key itself unhandled.
        if (mIsLongClick) {
            if (mActivity != null)
                mActivity.openDefaultAppChoice();
            mIsLongClick = false;
            return false;
        }

        switch (keycode) {
            // Centre press acts on the focus target: subtitle press in FOCUS_MAIN, all
            // applications in FOCUS_APPLICATIONS; with FOCUS_NO nothing happens.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                // central pressed

                if (mFocus == FOCUS_MAIN) {
                    mTitleController.pressSubTitle();
                    return true;
                } else if (mFocus == FOCUS_APPLICATIONS) {
                    mTitleController.pressAllApplications();
                    return true;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // up pressed
                if (mFocus == FOCUS_APPLICATIONS) {
                    switchFocus(FOCUS_MAIN);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // down pressed
                if (mFocus == FOCUS_MAIN && mIsVisibleApplicationsButton) {
                    switchFocus(FOCUS_APPLICATIONS);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
                // back pressed
                if (mFocus != FOCUS_MAIN && mCurrentState == ViewState.READY) {
                    switchFocus(FOCUS_MAIN);
                }
                return false;

            case KeyEvent.KEYCODE_MENU:

                // Menu opens all applications whatever the focus.
                mTitleController.pressAllApplications();
                return true;
        }
        return false;
    }

    public void setIsNeedShowSubtitleAnimation(boolean isNeedShow) {
        mIsNeedShowSubtitleAnimation = isNeedShow;
    }

    public void setupTitleAnimation(final boolean isLong) {
        // The long or short choice is made by callers such as update from
        // mSubTitleIsAnimationLong.
        if (mSubTitle == null)
            return;
        else if (isLong)
            mSubTitle.startAnimation(mSubTitleAnimationLong);
        else
            mSubTitle.startAnimation(mSubTitleAnimation);
    }

    // private methods
    private void switchFocus(int focus) {
        switchFocus(focus, true);
    }

    private void switchFocus(int focus, boolean withAnimation) {

        // Logs the old and new target, then sets focusable, focus, visibility and animation on
        // both views.
        ScreenLog.message("Title", String.format("Title switching focus %s -> %s",
                focusToString(mFocus), focusToString(focus)));

        mFocus = focus;

        if (focus == FOCUS_MAIN) {
            // The button gives up focusability before the subtitle requests focus.
            mApplicationsButton.setFocusable(false);
            mApplicationsButton.setFocusableInTouchMode(false);
            mApplicationsButton.clearFocus();

            mSubTitle.setFocusable(true);
            mSubTitle.setFocusableInTouchMode(true);
            mSubTitle.requestFocus();
            mSubTitle.setVisibility(View.VISIBLE);

            if (withAnimation) {
                // Only the animated path plays the button's unfocus animation and the short
                // subtitle animation, or skips the latter once if mIsNeedShowSubtitleAnimation is
                // false.
                mApplicationsButton.startAnimation(mApplicationsButtonUnfocusAnimation);

                if (mIsNeedShowSubtitleAnimation) {
                    mSubTitle.startAnimation(mSubTitleAnimation);
                } else {
                    mSubTitle.clearAnimation();
                    mIsNeedShowSubtitleAnimation = true;
                }
            }

        } else if (focus == FOCUS_APPLICATIONS) {
            // The subtitle is hidden while the button has focus; update keeps it hidden as well.
            mSubTitle.setFocusable(false);
            mSubTitle.setFocusableInTouchMode(false);
            mSubTitle.clearFocus();
            mSubTitle.clearAnimation();
            mSubTitle.setVisibility(View.INVISIBLE);

            mApplicationsButton.setFocusable(true);
            mApplicationsButton.setFocusableInTouchMode(true);
            mApplicationsButton.requestFocus();
            mApplicationsButton.clearAnimation();
            mApplicationsButton.setVisibility(View.VISIBLE);

        } else if (focus == FOCUS_NO) {
            // FOCUS_NO, used at launcher start, hides and unfocuses both views.
            mSubTitle.setFocusable(false);
            mSubTitle.setFocusableInTouchMode(false);
            mSubTitle.clearFocus();
            mSubTitle.clearAnimation();
            mSubTitle.setVisibility(View.INVISIBLE);

            mApplicationsButton.setFocusable(false);
            mApplicationsButton.setFocusableInTouchMode(false);
            mApplicationsButton.clearFocus();
            mApplicationsButton.clearAnimation();
            mApplicationsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each font loads only while its field is null. The title, subtitle and button fonts depend on
     * ApplicationConfig.app and stay null if no branch matches or loading throws; the views then
     * fall back to mFont.
     */
    private void loadFonts(){
        if (mFont == null)
            mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato_Regular.ttf");

        if (mFontThin == null)
            mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Thin.ttf");

        if (mTitleFont == null) {
            try {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV) {
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(),
                            "fonts/museosans_regular.ttf");

                } else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV) {
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(),
                            "fonts/truth_light.ttf");
                } else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE) {
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(),
                            "fonts/museosans_regular.ttf");
                }
            } catch (Exception e) {
                // do nothing, use default
            }
        }

        if (mSubTitleFont == null)
            try {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV) {
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(),
                            "fonts/museosans_regular.ttf");
                } else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV) {
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(),
                            "fonts/HelveticaNeue-Light.ttf");
                } else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE) {
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(),
                            "fonts/museosans_regular.ttf");
                }
            } catch (Exception e) {
                // do nothing, use default
            }

        if (mApplicationsButtonFont == null)
            try {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV) {
                    mApplicationsButtonFont = Typeface.createFromAsset(mActivity.getAssets(),
                            "fonts/HelveticaNeue-Light.ttf");
                }
            } catch (Exception e) {
                // do nothing, use default
            }
    }

    /**
     * Must run after mMainView is inflated; the null checks let repeated calls skip parts already
     * resolved.
     */
    private void loadViewsStateless(){
        loadFonts();

        if (mAppearAnimation == null)
            mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        if (mHideAnimation == null)
            mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);

        if (mTitle == null){
            mTitle = (TextView)mMainView.findViewById(R.id.TitleText);
            if (mTitleFont != null)
                mTitle.setTypeface(mTitleFont);
            else
                mTitle.setTypeface(mFont);
        }

        if (mTitleTextRight == null){
            mTitleTextRight = (TextView)mMainView.findViewById(R.id.TitleTextRight);
            // The right-hand text is optional; every use checks it for null.
            if (mTitleTextRight != null) {
                if (mTitleFont != null)
                    mTitleTextRight.setTypeface(mTitleFont);
                else
                    mTitleTextRight.setTypeface(mFont);
            }
        }

        if (mSubTitle == null){

            mSubTitle = (TextView)mMainView.findViewById(R.id.SubtitleText);
            if (mSubTitleFont != null)
                mSubTitle.setTypeface(mSubTitleFont);
            else
                mSubTitle.setTypeface(mFont);
        }

        if (mSubTitleAnimation == null)
            mSubTitleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.subtitle);

        if (mSubTitleAnimationLong == null)
            mSubTitleAnimationLong = AnimationUtils.loadAnimation(mActivity, R.anim.subtitle_long);

        // Resets to short mode and starts the short subtitle animation at once.
        mSubTitleIsAnimationLong = false;
        setupTitleAnimation(mSubTitleIsAnimationLong);

        if (mApplicationsButton == null){
            mApplicationsButton = (Button)mMainView.findViewById(R.id.ApplicationsButton);

            if (mApplicationsButtonFont != null)
                mApplicationsButton.setTypeface(mApplicationsButtonFont);
            else
                mApplicationsButton.setTypeface(mFont);

            // Tints the button background with the button_focus colour in MULTIPLY mode.
            mApplicationsButton.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }

        if (mApplicationsButtonUnfocusAnimation == null)
            mApplicationsButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);

        if (mApplicationsButtonUnfocusStayAnimation == null)
            mApplicationsButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);

        if (mSubTitle != null)
            mSubTitle.setOnClickListener(view -> mTitleController.pressSubTitle());

        // Long click only sets the flag; the action happens on the next key-up in processKeyUp.
        // Returning true consumes the click so the click listener does not also fire.
        mSubTitle.setOnLongClickListener(view -> {
            mIsLongClick = true;
            return true;
        });

        if (mApplicationsButton != null)
            mApplicationsButton.setOnClickListener(view -> mTitleController.pressAllApplications());

        // Each run shows the next text and reposts itself after 500 ms while enabled; once
        // disabled, a pending run clears the text and stops.
        if (mLoadingAnimation == null)
            mLoadingAnimation = () -> {

                if (mTitleTextRight == null)
                    return;

                if (mEnableLoadingAnimation) {

                    // Pre-increment after the reset to 0 gives the sequence 1, 2, 3, 0, 1… through
                    // loadingAnimationTextIndexToStringId.
                    int stringId = loadingAnimationTextIndexToStringId(++mLoadingAnimationIndex);
                    mTitleTextRight.setText(stringId);

                } else {

                    mTitleTextRight.setText("");
                }

                if (mEnableLoadingAnimation && mLoadingAnimation != null)
                    mTitleTextRight.postDelayed(mLoadingAnimation, 500);
            };
    }

    public void launcherStart() {
        // Start state: loading title, no focus, ticker running on the right-hand text.
        setTitle(R.string.title_loading);
        switchFocus(FOCUS_NO);
        startLoadingAnimation();
    }

    public void ready() {
        // Ends any progress subscription before showing the normal title, animated long subtitle,
        // button and clock.
        unsubscribe(mLoadingDisp);
        switchFocus(FOCUS_MAIN);
        setTitle(R.string.title);

        switchSubTitle(R.string.subtitle, true, true);
        stopLoadingAnimation();

        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);

        mIsClockVisible = true;
        mClock.show();
    }

    private void loadingMediaapp() {
        // Shows 0% until the first progress value arrives; the subtitle is static and the button
        // hidden.
        setTitle(loadingProgress(0));
        switchSubTitle(R.string.subtitle_loading, false, true);
        stopLoadingAnimation();

        switchFocus(FOCUS_MAIN);

        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(false);

        mIsClockVisible = true;
        mClock.show();

        // The previous progress subscription is disposed first so only one stream writes the
        // title; its errors and completion are ignored.
        unsubscribe(mLoadingDisp);
        mLoadingDisp = mTitleController.getLoadingProgress()
                .subscribe(
                        progress -> setTitle(loadingProgress(progress)),
                        throwable -> {},
                        () -> {}
                );
    }

    private void loadingError() {
        unsubscribe(mLoadingDisp);

        setTitle(R.string.title);
        switchSubTitle(R.string.subtitle_internet_error, true, true);
        stopLoadingAnimation();

        switchFocus(FOCUS_MAIN);

        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);

        mIsClockVisible = true;
        mClock.show();
    }

    private void installMediaapp() {
        unsubscribe(mLoadingDisp);

        // Title shows 100% during installation, with the animated install subtitle.
        setTitle(loadingProgress(100));
        switchSubTitle(R.string.subtitle_install, true, true);
        stopLoadingAnimation();

        switchFocus(FOCUS_MAIN);

        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);

        mIsClockVisible = true;
        mClock.show();
    }

    private void noInternet() {
        errorState(R.string.title_error_internet, R.string.subtitle_error_internet);
    }

    /**
     * Unlike the other error states, this one also shows the clock.
     */
    private void wrongTime() {
        errorState(R.string.title_error_time, R.string.subtitle_error_time);
        mIsClockVisible = true;
        mClock.show();
    }

    private void noService() {
        errorState(R.string.title_error_service, R.string.subtitle_error_service);
    }

    /**
     * Shared error layout; it neither touches the progress subscription nor changes clock
     * visibility.
     */
    private void errorState(int title, int subtitle) {
        setTitle(title);
        switchSubTitle(subtitle, true, true);
        stopLoadingAnimation();

        switchFocus(FOCUS_MAIN);

        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
    }

    /**
     * Maps the tick count by index % 4, e.g. index 6 gives 2 and animated_2; a negative remainder
     * matches no branch and keeps the animated_1 default.
     */
    private int loadingAnimationTextIndexToStringId(int index) {

        int res = R.string.pm_install_animated_1;

        if (index % 4 == 0)
            res = R.string.pm_install_animated_0;
        else if (index % 4 == 1)
            res = R.string.pm_install_animated_1;
        else if (index % 4 == 2)
            res = R.string.pm_install_animated_2;
        else if (index % 4 == 3)
            res = R.string.pm_install_animated_3;

        return res;
    }

    private void startLoadingAnimation() {

        // Does nothing while already running; otherwise resets the index and posts the first tick.
        if (mEnableLoadingAnimation)
            return;

        mEnableLoadingAnimation = true;
        mLoadingAnimationIndex = 0;

        if (mTitleTextRight != null)
            mTitleTextRight.post(mLoadingAnimation);
    }

    private void stopLoadingAnimation() {
        // Disables the ticker, removes a pending tick and clears the text; works when no tick is
        // pending.
        mEnableLoadingAnimation = false;
        if (mTitleTextRight != null) {
            mTitleTextRight.removeCallbacks(mLoadingAnimation);
            mTitleTextRight.setText("");
        }
    }

    private String loadingProgress(int percent) {
        // For example 42 becomes "42%"; the default locale formats the digits.
        return String.format(Locale.getDefault(), "%d%%", percent);
    }

    private void unsubscribe(Disposable disposable) {
        // Accepts null or an already disposed subscription.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    private String focusToString(int focus) {
        // Used only for logging; an unknown value gives an empty string.
        String res = "";

        switch (focus) {
            case FOCUS_NO:
                res = "FOCUS_NO";
                break;

            case FOCUS_MAIN:
                res = "FOCUS_MAIN";
                break;

            case FOCUS_APPLICATIONS:
                res = "FOCUS_APPLICATIONS";
                break;
        }

        return res;
    }
}
