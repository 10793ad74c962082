/*
 * Row showing a title and a value, where the value can be swapped with a progress indicator held
 * in a frame. The constructors inflate the row layout and read the title, value and value text
 * size attributes into fields. onFinishInflate then looks up the child views and pushes those
 * fields into them. The nested AlphaAnimation is a small state machine that cross-fades the value
 * and the indicator and can reverse a fade partway through. setValueMarquee checks after a delay
 * whether the value is ellipsized and, if so, scrolls the whole value sideways without end.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tv.sybedor.mediaapp_launcher.Resources;
import tv.dorlanex.R;

public class DiagnosticItemView extends LinearLayout {
    /**
     * Used when the valueTextSize attribute is missing or not positive, and multiplied by the
     * display's scaledDensity.
     */
    private static final int DEF_VALUE_TEXT_SIZE_SP = 19;
    /**
     * Length in milliseconds of one full marquee pass.
     */
    private static final int MARQUEE_DURATION = 13000;

    private AlphaAnimation alphaAnimation;

    private CustomFontTextView titleView;
    private CustomFontTextView valueView;
    private String titleText;
    private SpannableString valueText;
    private int valueTextSize = 0;

    private FrameLayout progressBarLayout;
    private View progressBarView;

    public DiagnosticItemView(Context context) {
        super(context);
        init(context, null);
    }

    public DiagnosticItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DiagnosticItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setTitle(String title) {
        titleText = title;
        // titleView is assigned only in onFinishInflate, so this must run after inflation has
        // finished.
        titleView.setText(titleText);
    }

    public void setValue(String value) {
        // Strings go through setValueField, so they are upper-cased before display.
        setValueField(value);
        valueView.setText(valueText);
    }

    /**
     * Unlike the String overload, the spannable is shown as given with no upper-casing; passing
     * true also swaps the indicator back to the text.
     */
    public void setValue(SpannableString value, boolean isProgressBarVisible) {
        valueText = value;
        valueView.setText(value);

        if (isProgressBarVisible) {
            hideProgressBar();
        }
    }

    public void setValueMarquee() {
        if (valueView == null) {
            return;
        }

        // The one-second delay gives the text view time to be laid out, since before that
        // getLayout returns null and the ellipsis count is unknown.
        valueView.postDelayed(() -> {
            Layout layout = valueView.getLayout();

            if (layout == null) {
                return;
            }

            int line = layout.getLineCount();
            if (line <= 0) {
                return;
            }

            // Only the last line is checked, since that is where a truncated single-line value
            // shows its ellipsis.
            if (layout.getEllipsisCount(line - 1) > 0) {
                // Animate if ellipsis count is positive.
                valueView.setEllipsize(null);
                // Ellipsizing is removed and a 100-character limit applied before the text is set
                // again, so the full value is drawn instead of a truncated one.
                valueView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
                valueView.setText(valueText);

                // Resize textView to fully draw original value text string.
                int width = Math.round(valueView.getPaint().measureText(valueText.toString()));
                ViewGroup.LayoutParams params = valueView.getLayoutParams();
                params.width = width;
                valueView.setLayoutParams(params);

                // Translate textView.
                Animation anim = new TranslateAnimation(0, -width, 0, 0);
                anim.setDuration(MARQUEE_DURATION);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.RESTART);
                valueView.startAnimation(anim);
            }
        }, 1000);
    }

    /**
     * A null indicator changes nothing; otherwise any previous indicator is removed from the frame
     * before the new one is added.
     */
    public void setProgressBar(View indicator) {
        if (indicator != null) {
            //clear the old content
            if (progressBarView != null) {
                progressBarLayout.removeView(progressBarView);
            }

            LayoutParams titleParams = (LayoutParams) titleView.getLayoutParams();
            // The indicator is given the title's layout width and height, placed at the start edge
            // and centred vertically.
            FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(titleParams.width, titleParams.height);
            progressBarParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            indicator.setLayoutParams(progressBarParams);
            progressBarLayout.addView(indicator);
            progressBarView = indicator;
            // A new animator is bound to the value view and this indicator, replacing one that may
            // have been built with no indicator.
            alphaAnimation = new AlphaAnimation(valueView, progressBarView);
        }
    }

    /**
     * Does nothing until an indicator has been set; the visibility toggle below is used only when
     * no AlphaAnimation exists.
     */
    public void showProgressBar() {
        if (progressBarView == null) {
            return;
        }

        if (alphaAnimation != null) {
            alphaAnimation.showBar();
        } else {
            valueView.setVisibility(INVISIBLE);
            progressBarView.setVisibility(VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (progressBarView == null) {
            return;
        }

        if (alphaAnimation != null) {
            alphaAnimation.showText();
        } else {
            valueView.setVisibility(VISIBLE);
            progressBarView.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (CustomFontTextView) findViewById(R.id.DiagnosticItemTitle);
        valueView = (CustomFontTextView) findViewById(R.id.DiagnosticItemValue);
        progressBarLayout = (FrameLayout) findViewById(R.id.DiagnosticProgressBarLayout);
        // Uses whatever indicator is set at this point; setProgressBar replaces this animator
        // later.
        alphaAnimation = new AlphaAnimation(valueView, progressBarView);

        titleView.setText(titleText);
        valueView.setText(valueText);
        // valueTextSize is in pixels, set from the attribute or the scaled default during init.
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflate basic layout:
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root makes the layout's views children of this row.
        inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_diagnostic_item, this);

        // Initialize default values:
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, Resources.styleable.DiagnosticItemView, 0, 0);

        try {
            String title = typedArray.getString(Resources.styleable.DiagnosticItemView_titleText);
            String value = typedArray.getString(Resources.styleable.DiagnosticItemView_valueText);
            // A missing size attribute gives 0, which setValueTextSize replaces with the scaled
            // default.
            int valueSize = typedArray.getDimensionPixelSize(Resources.styleable.DiagnosticItemView_valueTextSize, 0);

            setTitleField(title);
            setValueField(value);
            setValueTextSize(valueSize);
        } finally {
            typedArray.recycle();
        }
    }

    private AlphaAnimation getAlphaAnimation() {
        if (alphaAnimation == null) {
            alphaAnimation = new AlphaAnimation(valueView, progressBarView);
        }
        return alphaAnimation;
    }

    private void setTitleField(String title) {
        titleText = title;
    }

    private void setValueField(String value) {
        if (value == null) {
            valueText = null;
        } else {
            // Upper-casing happens here, so both attribute values and setValue(String) values are
            // shown in capitals.
            valueText = new SpannableString(value.toUpperCase());
        }
    }

    private void setValueTextSize(int sizeInPixels) {
        if (sizeInPixels > 0) {
            valueTextSize = sizeInPixels;
        } else {
            float density = getResources().getDisplayMetrics().scaledDensity;
            // Example: 19 sp at scaledDensity 2.0 gives 38 px, with the cast dropping any
            // fraction.
            valueTextSize = (int)(DEF_VALUE_TEXT_SIZE_SP * density);
        }
    }

    /**
     * Cross-fades two views with one animator: the animated value becomes the value view's alpha,
     * and the bar gets 1 minus that value, so their alphas always add up to 1.
     */
    public static class AlphaAnimation {
            enum State {
                TEXT_VISIBLE,           // text view is visible
                TEXT_WILL_DISAPPEAR,    // text view will disappear, bar will appear soon
                BAR_VISIBLE,            // progress bar is visible
                BAR_WILL_DISAPPEAR,     // bar will disappear, text view will appear soon
            }

            enum Event {
                SHOW_TEXT,
                SHOW_BAR,
            }

            private static final int DURATION = 300;
            private static final float MAX_ALPHA = 1;
            private static final float MIN_ALPHA = 0;

            private final ValueAnimator animator;
            private State state;

            public AlphaAnimation(final View valueView, final View barView) {
                // Starts in BAR_VISIBLE, so the first showBar is ignored and the first showText
                // fades the text in from 0.
                state = State.BAR_VISIBLE;
                animator = ValueAnimator.ofFloat(MAX_ALPHA, MIN_ALPHA);
                animator.setDuration(DURATION);
                animator.addUpdateListener(animation -> {
                    float value = (Float) animation.getAnimatedValue();
                    if (valueView != null) {
                        valueView.setAlpha(value);
                    }

                    if (barView != null) {
                        barView.setAlpha(MAX_ALPHA - value);
                    }
                });

                // Settles a transition state into its resting state only when a fade finishes; a
                // reversal mid-fade does not end the animator, so this runs once, in the final
                // direction.
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (state.equals(State.TEXT_WILL_DISAPPEAR)) {
                            state = State.BAR_VISIBLE;
                        } else if (state.equals(State.BAR_WILL_DISAPPEAR)) {
                            state = State.TEXT_VISIBLE;
                        }
                    }
                });
            }

            public void showText() {
                handleEvent(Event.SHOW_TEXT);
            }

            public void showBar() {
                handleEvent(Event.SHOW_BAR);
            }

            /**
             * Events that match the current direction or resting state are ignored. An opposite
             * event during a fade reverses it from its current point instead of restarting, so a
             * half-faded text fades back without a jump.
             */
            private void handleEvent(Event e) {
                switch (state) {
                    case TEXT_VISIBLE:
                        if (e.equals(Event.SHOW_BAR)) {
                            state = State.TEXT_WILL_DISAPPEAR;
                            // setFloatValues followed by start plays the fade from its beginning,
                            // from text fully shown to bar fully shown.
                            animator.setFloatValues(MAX_ALPHA, MIN_ALPHA);
                            animator.start();
                        }
                        break;
                    case TEXT_WILL_DISAPPEAR:
                        if (e.equals(Event.SHOW_TEXT)) {
                            state = State.BAR_WILL_DISAPPEAR;
                            animator.reverse();
                        }
                        break;
                    case BAR_VISIBLE:
                        if (e.equals(Event.SHOW_TEXT)) {
                            state = State.BAR_WILL_DISAPPEAR;
                            // Running from 0 up to 1 raises the text's alpha and lowers the bar's.
                            animator.setFloatValues(MIN_ALPHA, MAX_ALPHA);
                            animator.start();
                        }
                        break;
                    case BAR_WILL_DISAPPEAR:
                        if (e.equals(Event.SHOW_BAR)) {
                            state = State.TEXT_WILL_DISAPPEAR;
                            animator.reverse();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
}
