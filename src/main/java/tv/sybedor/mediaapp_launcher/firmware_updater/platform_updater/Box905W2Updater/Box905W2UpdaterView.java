/*
 * Shows a full-screen firmware-update screen over the activity's Root view and moves one image
 * layer in step with the reported update progress. The owning updater supplies image layers
 * through setLayerParams before show, then pushes progress values and error texts. The first layer
 * with a nonzero start or end position becomes the progress layer: a pre-draw pass turns its
 * percentage positions into pixels, and each later progress step moves it by a fixed share. All
 * view work is posted to the UI thread. The m_shift field carries the accumulated offset between
 * steps.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.Utils;
import tv.sybedor.mediaapp_launcher.about.domain.update.DeviceInfo;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.dorlanex.R;

public class Box905W2UpdaterView implements IFragmentView {

    /**
     * Duration in milliseconds for each progress-layer move, applied once to the layer's animator
     * in prepareForUpdating.
     */
    private final static long OVERLAY_PROGRESS_ANIMATION_TIME = 300;

    private final MainActivity m_activity;
    private final Box905W2Updater m_callback;

    private View m_mainView;
    private Typeface m_fontRegular = null;
    /**
     * Layers in drawing order; show does nothing until this list is set.
     */
    private List<Box905W2UpdaterConfigLayersParser.LayerParams> m_layerParams;
    private ProgressView m_progressView = null;
    private ViewTreeObserver.OnPreDrawListener m_onPreDrawListener = null;

    private boolean m_isShown = false;
    private boolean m_isAdded = false;
    /**
     * Offset accumulated by the progress layer; zero means the next step computes its shift from
     * the full progress value instead of adding one percent.
     */
    private float m_shift = 0f;
    /**
     * Pixels to move per percent of progress, computed once the progress layer is measured.
     */
    private float m_shiftForOnePercentProgress = 0f;
    private int m_height = 0;
    private int m_width = 0;

    /**
     * Fonts are fetched here so they are ready before show applies them.
     */
    public Box905W2UpdaterView(MainActivity activity, Box905W2Updater callback) {
        m_activity = activity;
        m_callback = callback;
        loadFonts();
    }

    @Override
    public String getTag() {
        // The class name serves as the fragment-view tag.
        return getClass().getName();
    }

    /**
     * m_isShown is set on the calling thread as soon as the UI work is posted, so a second call
     * made before that work runs still returns early. Any exception inside the posted work is
     * printed and the screen stays partly built.
     */
    @Override
    public void show() {
        if (m_isShown || m_activity == null)
            return;
        if (m_layerParams == null)
            return;
        m_activity.runOnUiThread(() -> {
            try {
                final LayoutInflater inflater = m_activity.getLayoutInflater();
                // The inflated view is kept across hide, so later shows reuse it and only
                // re-attach it to Root.
                if (m_mainView == null)
                    m_mainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_firmware_update, null);
                if (!m_isAdded) {
                    final ViewGroup root = m_activity.findViewById(R.id.Root);
                    if (root != null)
                        root.addView(m_mainView);
                    m_isAdded = true;
                }
                final RelativeLayout layout = m_activity.findViewById(R.id.system_software_update_relative_layout);
                if (layout != null) {
                    // Each layer becomes a full-size ImageView inserted at index i. The layers
                    // keep list order and sit before the layout's existing children, which are
                    // drawn over them.
                    for (int i = 0; i < m_layerParams.size(); i++) {
                        final Box905W2UpdaterConfigLayersParser.LayerParams params = m_layerParams.get(i);
                        final Drawable drawable;
                        // try-with-resources closes the asset stream once the drawable is decoded;
                        // a missing asset throws and ends the whole setup.
                        try (InputStream texture = m_activity.getAssets().open(params.texture)) {
                            drawable = Drawable.createFromStream(texture, null);
                        }
                        final ImageView view = new ImageView(m_activity);
                        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        view.setImageDrawable(drawable);
                        layout.addView(view, i);

                        final boolean xMoves = params.startPositionX != 0 || params.endPositionX != 0;
                        final boolean yMoves = params.startPositionY != 0 || params.endPositionY != 0;

                        // Only the first moving layer is tracked. If both axes change, horizontal
                        // is chosen.
                        if ((xMoves || yMoves) && m_progressView == null) {
                            m_progressView = new ProgressView();
                            m_progressView.view = view;
                            if (xMoves)
                                m_progressView.moveDirection = ProgressView.Direction.HORIZONTAL;
                            else if (yMoves)
                                m_progressView.moveDirection = ProgressView.Direction.VERTICAL;
                            // Measured sizes are unknown until layout, so the pixel positions are
                            // worked out just before the first draw.
                            m_progressView.view.getViewTreeObserver().addOnPreDrawListener(
                                    m_onPreDrawListener = () -> {
                                        // The listener removes itself first so it runs once only.
                                        // It returns true so the pending draw still happens.
                                        m_progressView.view.getViewTreeObserver().removeOnPreDrawListener(m_onPreDrawListener);
                                        m_height = m_progressView.view.getMeasuredHeight();
                                        m_width = m_progressView.view.getMeasuredWidth();
                                        // Positions are percentages of the measured size. With
                                        // width 1000, startPositionX 10 and endPositionX 90, the
                                        // start is 100 px, the end 900 px, and each percent moves
                                        // 8 px.
                                        m_progressView.startPositionX = (float)params.startPositionX / 100 * m_width ;
                                        m_progressView.endPositionX = (float)params.endPositionX / 100 * m_width;
                                        m_progressView.startPositionY = (float)params.startPositionY / 100 * m_height;
                                        m_progressView.endPositionY = (float)params.endPositionY / 100 * m_height;
                                        float positionDifference = 0f;
                                        if (m_progressView.moveDirection != null && m_progressView.moveDirection.equals(ProgressView.Direction.HORIZONTAL)) {
                                            positionDifference = m_progressView.endPositionX - m_progressView.startPositionX;
                                            m_progressView.view.setTranslationX(m_progressView.startPositionX);
                                        } else if (m_progressView.moveDirection != null && m_progressView.moveDirection.equals(ProgressView.Direction.VERTICAL)) {
                                            positionDifference = m_progressView.endPositionY - m_progressView.startPositionY;
                                            m_progressView.view.setTranslationY(m_progressView.startPositionY);
                                        }
                                        // A layer that doesn't move leaves this at zero, so
                                        // progress steps then change only the text.
                                        m_shiftForOnePercentProgress = positionDifference / 100;
                                        return true;
                                    });
                        }
                    }
                }
                setFonts();
                showHintsFadingAnimation();
                showFirmwareVersion();
                prepareForUpdating();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        m_isShown = true;
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        // Keys are never consumed here.
        return false;
    }

    @Override
    public void hide() {
        if (m_isShown && m_activity != null) {
            m_isShown = false;
            m_activity.runOnUiThread(() -> {
                final ViewGroup root = m_activity.findViewById(R.id.Root);
                if (root != null)
                    root.removeView(m_mainView);
            });
            m_isAdded = false;
        }
    }

    /**
     * Must be called before show; it keeps the caller's list reference.
     */
    public void setLayerParams(final List<Box905W2UpdaterConfigLayersParser.LayerParams> layerParams) {
        m_layerParams = layerParams;
    }

    /**
     * Zero and negative values are ignored, here and again in animateProgress.
     */
    public void setUpdateProgress(int updateProgress) {
        if (m_activity == null || updateProgress <= 0)
            return;
        m_activity.runOnUiThread(() -> animateProgress(updateProgress));
    }

    /**
     * errorText is a string resource id formatted with the error code; values of zero or less are
     * ignored.
     */
    public void setErrorText(int errorText, int error) {
        if (m_activity == null || errorText <= 0)
            return;
        m_activity.runOnUiThread(() -> {
            TextView subtitle = m_activity.findViewById(R.id.system_software_update_subtitle);
            if (subtitle != null)
                subtitle.setText(R.string.system_software_error_subtitle);
            TextView hint = m_activity.findViewById(R.id.system_software_update_hint);
            if (hint != null) {
                // The hint's fade animation is cleared before the error text replaces the cycling
                // hints.
                hint.clearAnimation();
                hint.setText(m_activity.getString(errorText, error));
            }
        });
    }

    /**
     * animate() returns the same animator for the view, so the null interpolator and 300 ms
     * duration set here also apply to the later translation steps.
     */
    private void prepareForUpdating() {
        if (m_progressView != null && m_progressView.view != null) {
            final ViewPropertyAnimator animator = m_progressView.view.animate();
            animator.setInterpolator(null);
            animator.setDuration(OVERLAY_PROGRESS_ANIMATION_TIME);
        }
    }

    private void loadFonts() {
        if (m_activity == null)
            return;
        if (m_fontRegular == null) {
            // The application context must be a LauncherApp, or the cast throws.
            final FontsProvider provider = ((LauncherApp) m_activity.getApplicationContext()).getFontsProvider();
            m_fontRegular = provider.getFont(FontsProvider.FontType.REGULAR);
        }
    }

    private void setFonts() {
        setFont(R.id.system_software_update_title);
        setFont(R.id.system_software_update_subtitle);
        setFont(R.id.system_software_update_hint);
        setFont(R.id.system_software_update_version);
    }

    /**
     * Ids of zero or less and views absent from the current layout are skipped.
     */
    private void setFont(int viewId) {
        if (m_activity != null && viewId > 0) {
            TextView view = m_activity.findViewById(viewId);
            if (view != null)
                view.setTypeface(m_fontRegular);
        }
    }

    private void showHintsFadingAnimation() {
        if (m_activity == null)
            return;
        TextView view = m_activity.findViewById(R.id.system_software_update_hint);
        // The returned animation object is not kept; the cycle keeps itself going through its
        // listeners.
        FadingTextViewAnimation anim = new FadingTextViewAnimation(view);
        anim.start();
    }

    private void showFirmwareVersion() {
        if (m_activity == null)
            return;
        TextView view = m_activity.findViewById(R.id.system_software_update_version);
        if (view != null) {
            // The subtitle shows two values: the version from DeviceInfo, then the firmware
            // updater's version converted to text.
            final String deviceVersion = String.valueOf(((LauncherApp) m_activity.getApplicationContext())
                    .getFirmwareUpdater().getFirmwareVersion());
            view.setText(m_activity.getString(R.string.system_software_update_version,
                    new DeviceInfo().getFirmwareVersion(), deviceVersion));
        }
    }

    /**
     * The previous progress is read back from the subtitle's text, from the first entry
     * Utils.extractNumbers returns. From 40: a value of 41 moves one percent. A value of 45 skips
     * ahead, so m_shift resets and the step uses all 45 percent. A value of 40 or less changes
     * nothing. An empty result always updates the text without resetting m_shift.
     */
    private void animateProgress(int updateProgress) {
        if (m_activity == null)
            return;
        if (updateProgress <= 0)
            return;
        final TextView view = m_activity.findViewById(R.id.system_software_update_subtitle);
        if (view != null) {
            List<String> progressText = Utils.extractNumbers(view.getText().toString());
            if (!progressText.isEmpty() && updateProgress - Integer.parseInt(progressText.get(0)) > 1) {
                m_shift = 0f;
            }
            if (progressText.isEmpty() || updateProgress - Integer.parseInt(progressText.get(0)) >= 1) {
                // The text is rewritten before the layer moves, so the next call compares against
                // this value.
                view.setText(m_activity.getString(R.string.system_software_update_progress, updateProgress));
                if (m_progressView != null && m_progressView.moveDirection != null) {
                    if (m_progressView.moveDirection.equals(ProgressView.Direction.HORIZONTAL))
                        translateForHorizontalDirection(updateProgress);
                    else if (m_progressView.moveDirection.equals(ProgressView.Direction.VERTICAL))
                        translateForVerticalDirection(updateProgress);
                }
            }
        }
    }

    /**
     * With m_shift at zero and 8 px per percent, progress 45 moves the layer by 360 px. Each
     * following one-percent step adds 8 px to m_shift and moves the layer by 8 px.
     */
    private void translateForHorizontalDirection(int updateProgress) {
        if (updateProgress <= 0)
            return;
        if (m_progressView == null || m_progressView.view == null)
            return;
        final ViewPropertyAnimator animator = m_progressView.view.animate();
        if (m_shift == 0f) {
            m_shift = m_shiftForOnePercentProgress * updateProgress;
            animator.translationXBy(m_shift);
        } else {
            m_shift += m_shiftForOnePercentProgress;
            animator.translationXBy(m_shiftForOnePercentProgress);
        }
        // The translation is also set directly, adding the accumulated m_shift to the current
        // translation.
        m_progressView.view.setTranslationX(m_progressView.view.getTranslationX() + m_shift);
        // After each step the updater is told through processProgressQueue.
        if (m_callback != null)
            m_callback.processProgressQueue();
    }

    /**
     * Same steps as the horizontal case, using Y translation and the measured height.
     */
    private void translateForVerticalDirection(int updateProgress) {
        if (updateProgress <= 0)
            return;
        if (m_progressView == null || m_progressView.view == null)
            return;
        final ViewPropertyAnimator animator = m_progressView.view.animate();
        if (m_shift == 0f) {
            m_shift = m_shiftForOnePercentProgress * updateProgress;
            animator.translationYBy(m_shift);
        } else {
            m_shift += m_shiftForOnePercentProgress;
            animator.translationYBy(m_shiftForOnePercentProgress);
        }
        m_progressView.view.setTranslationY(m_progressView.view.getTranslationY() + m_shift);
        if (m_callback != null)
            m_callback.processProgressQueue();
    }

    /**
     * Holds the progress layer's view, axis, and pixel positions, all filled in by show and its
     * pre-draw listener.
     */
    private static class ProgressView {
        enum Direction {
            HORIZONTAL,
            VERTICAL
        }

        public Direction moveDirection;
        public ImageView view;
        public float startPositionX;
        public float endPositionX;
        public float startPositionY;
        public float endPositionY;
    }

    /**
     * Alternates the hint texts forever: each fade-out ends by starting a fade-in, and each
     * fade-in ends by starting a fade-out.
     */
    private static class FadingTextViewAnimation {

        private final static long FADE_IN_ANIMATION_DELAY_TIME = 150;
        /**
         * One full cycle lasts 5000 + 500 + 150 + 500 = 6150 ms.
         */
        private final static long FADE_OUT_ANIMATION_DELAY_TIME = 5000;
        private final static long FADE_ANIMATION_TIME = 500;
        /**
         * The index is taken modulo this length, so more hints can be added here without changing
         * the listener.
         */
        private final static int[] HINTS = {R.string.system_software_update_hint_1,
                R.string.system_software_update_hint_2};

        private final TextView m_view;

        private Animation m_fadeIn;
        private Animation m_fadeOut;

        public FadingTextViewAnimation(TextView view) {
            m_view = view;
        }

        /**
         * A null view means the layout has no hint, and nothing runs.
         */
        public void start() {
            if(m_view == null)
                return;
            m_fadeIn = new AlphaAnimation(0.0f , 1.0f);
            m_fadeIn.setDuration(FADE_ANIMATION_TIME);
            m_fadeIn.setStartOffset(FADE_IN_ANIMATION_DELAY_TIME);
            m_fadeIn.setAnimationListener(new Animation.AnimationListener(){
                // With two hints the texts go hint 2, hint 1, hint 2, and so on.
                int index = 1; // the first fade-in shows the second hint
                @Override
                public void onAnimationStart(Animation animation) {
                    m_view.setText(HINTS[index % HINTS.length]);
                    ++index;
                }
                @Override
                public void onAnimationEnd(Animation animation){
                    m_view.startAnimation(m_fadeOut);
                }
                @Override
                public void onAnimationRepeat(Animation animation){
                }
            });
            m_fadeOut = new AlphaAnimation(1.0f , 0.0f);
            m_fadeOut.setDuration(FADE_ANIMATION_TIME);
            m_fadeOut.setStartOffset(FADE_OUT_ANIMATION_DELAY_TIME);
            m_fadeOut.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation){
                }
                @Override
                public void onAnimationEnd(Animation animation){
                    m_view.startAnimation(m_fadeIn);
                }
                @Override
                public void onAnimationRepeat(Animation animation){
                }
            });
            // The cycle opens with a fade-out, so the layout's initial hint text stays visible for
            // about five seconds.
            m_view.startAnimation(m_fadeOut);
        }
    }
}
