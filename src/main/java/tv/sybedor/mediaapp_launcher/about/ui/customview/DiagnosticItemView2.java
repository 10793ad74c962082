/*
 * A labelled diagnostic row: it inflates its own title-and-value layout, reads title, value and
 * value text size from XML attributes into fields, and applies them once the child views are
 * looked up after inflation. Values given as plain strings are stored upper-cased as spannables. A
 * caller may attach a progress-bar view, which is placed in a frame sized like the title.
 * showProgressBar and hideProgressBar then swap the value and the bar, cross-fading through the
 * nested AlphaAnimation state machine when it exists, or switching visibility otherwise.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tv.sybedor.mediaapp_launcher.Resources;
import tv.dorlanex.R;

public class DiagnosticItemView2 extends LinearLayout {

    /**
     * Fallback value text size in sp, used when the XML gives no positive size; setValueTextSize
     * converts it to pixels.
     */
    private static final int DEF_VALUE_TEXT_SIZE_SP = 19;

    private String titleText;
    private SpannableString valueText;

    private CustomFontTextView titleView;
    private CustomFontTextView valueView;

    private FrameLayout progressBarLayout;
    private View progressBarView;
    private AlphaAnimation alphaAnimation;

    private int valueTextSize = 0;

    public DiagnosticItemView2(Context context) {
        super(context);
        init(context, null);
    }

    public DiagnosticItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DiagnosticItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setTitle(String title) {
    }

    /**
     * Relies on valueView, which is only looked up in onFinishInflate; the string is upper-cased
     * by setValueField before display.
     */
    public void setValue(String value) {
        setValueField(value);
        valueView.setText(valueText);
    }

    public void setValue(String value, boolean hideProgressBar) {
        setValueField(value);
        valueView.setText(valueText);
        if (hideProgressBar) {
            hideProgressBar();
        }
    }

    /**
     * Unlike the String overloads, the spannable is shown exactly as given, without upper-casing.
     */
    public void setValue(SpannableString value, boolean hideProgressBar) {
        valueText = value;
        valueView.setText(this.valueText);
        if (hideProgressBar) {
            hideProgressBar();
        }
    }

    /**
     * A null bar is ignored. The bar takes the title's layout width and height, pinned to the
     * start and centred vertically in the frame. A new AlphaAnimation then pairs it with the value
     * view, starting in the text-visible state.
     */
    public void setProgressBar(View progressBar) {
        if (progressBar != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(params.width, params.height);
            progressBarParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            progressBar.setLayoutParams(progressBarParams);

            progressBarLayout.addView(progressBar);

            progressBarView = progressBar;
            alphaAnimation = new AlphaAnimation(valueView, progressBar);
        }
    }

    /**
     * Does nothing until setProgressBar has attached a bar; with an animation, the value fades out
     * while the bar fades in.
     */
    public void showProgressBar() {
        if (progressBarView == null) {
            return;
        }
        if (alphaAnimation != null) {
            alphaAnimation.showBar();
        } else {
            valueView.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of showProgressBar: brings the value text back and hides the bar.
     */
    public void hideProgressBar() {
        if (progressBarView == null) {
            return;
        }
        if (alphaAnimation != null) {
            alphaAnimation.showText();
        } else {
            valueView.setVisibility(View.VISIBLE);
            progressBarView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The child views exist only after inflation, so the fields read from XML in init are
        // applied here rather than there.
        titleView = findViewById(R.id.DiagnosticItemTitle);
        valueView = findViewById(R.id.DiagnosticItemValue);
        progressBarLayout = findViewById(R.id.DiagnosticProgressBarLayout);

        titleView.setText(titleText);
        valueView.setText(valueText);
        // valueTextSize already holds pixels, hence COMPLEX_UNIT_PX.
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout's views directly under this LinearLayout.
        inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_diagnostic_item, this);

        Theme theme = context.getTheme();
        // With null attrs, as from the one-argument constructor, no attribute has a value, so
        // title and value become null and the size falls back to the default.
        TypedArray typedArray = theme.obtainStyledAttributes(attrs,
                Resources.styleable.DiagnosticItemView, 0, 0);
        try {
            String title     = typedArray.getString(Resources.styleable.DiagnosticItemView_titleText);
            String value     = typedArray.getString(Resources.styleable.DiagnosticItemView_valueText);
            int valueTextSize = typedArray.getDimensionPixelSize(Resources.styleable.DiagnosticItemView_valueTextSize, 0);

            setTitleField(title);
            setValueField(value);
            setValueTextSize(valueTextSize);
        } finally {
            // The TypedArray is recycled even if reading an attribute throws.
            typedArray.recycle();
        }
    }

    private void setTitleField(String value) {
        this.titleText = value;
    }

    /**
     * Null stays null, so the view shows no text; otherwise "ok" is stored as "OK".
     */
    private void setValueField(String value) {
        if (value == null) {
            this.valueText = null;
        } else  {
            this.valueText = new SpannableString(value.toUpperCase());
        }
    }

    /**
     * Non-positive sizes use the default, e.g. with scaledDensity 1.5: 19 × 1.5 = 28.5, truncated
     * to 28 px.
     */
    private void setValueTextSize(int size) {
        if (size > 0) {
            valueTextSize = size;
        } else {
            valueTextSize = (int) (DEF_VALUE_TEXT_SIZE_SP * (getResources().getDisplayMetrics()).scaledDensity);
        }
    }


    /**
     * Cross-fades a text view and a progress bar with a single animator: the animated value is the
     * text alpha and the bar gets one minus it, so the two alphas always sum to 1. The state
     * records which side is shown or currently fading out.
     */
    public static class AlphaAnimation {

        enum State { TEXT_VISIBLE, TEXT_WILL_DISAPPEAR, BAR_VISIBLE, BAR_WILL_DISAPPEAR }

        enum Event { SHOW_TEXT, SHOW_BAR }

        private static final float MIN_ALPHA = 0.f;

        private static final float MAX_ALPHA = 1.f;

        private static final int DURATION = 300;

        private final View textView;
        private final View progressBar;

        private final ValueAnimator animator;

        private State state;

        public AlphaAnimation(View textView, View progressBar) {
            this.textView = textView;
            this.progressBar = progressBar;

            state = State.TEXT_VISIBLE;

            // The initial 1-to-0 range hides the text; handleEvent resets the range before each
            // fresh start.
            animator = ValueAnimator.ofFloat(MAX_ALPHA, MIN_ALPHA);
            animator.setDuration(DURATION);
            animator.addUpdateListener((ValueAnimator valueAnimator) -> {
                        float alpha = (float) valueAnimator.getAnimatedValue();
                        if (textView != null) {
                            textView.setAlpha(alpha);
                        }
                        if (progressBar != null) {
                            progressBar.setAlpha(MAX_ALPHA - alpha);
                        }
                    });

            // When a fade finishes, its fading state settles into the shown state. A reverse
            // mid-run keeps the same run going, so only the final direction's state is reached.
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

        /**
         * Ignored unless both views are present, since the animation drives them together.
         */
        public void showText() {
            if (textView == null || progressBar == null) {
                return;
            }    
            handleEvent(Event.SHOW_TEXT);
        }

        public void showBar() {
            if (textView == null || progressBar == null) {
                return;
            }
            handleEvent(Event.SHOW_BAR);
        }

        /**
         * An event that matches the current target is ignored. A request during a fade reverses
         * the running animator from its current alpha instead of restarting it, e.g. SHOW_TEXT
         * while the text is at 0.4 and falling brings it back up from 0.4.
         */
        private void handleEvent(Event event) {
            switch (state) {
                case TEXT_VISIBLE:
                    if (event.equals(Event.SHOW_BAR)) {
                        state = State.TEXT_WILL_DISAPPEAR;
                        animator.setFloatValues(MAX_ALPHA, MIN_ALPHA);
                        animator.start();
                    }
                    break;
                case TEXT_WILL_DISAPPEAR:
                    if (event.equals(Event.SHOW_TEXT)) {
                        state = State.BAR_WILL_DISAPPEAR;
                        animator.reverse();
                    }
                    break;
                case BAR_VISIBLE:
                    if (event.equals(Event.SHOW_TEXT)) {
                        state = State.BAR_WILL_DISAPPEAR;
                        // From BAR_VISIBLE the values run 0 to 1, so the text fades back in and
                        // the bar fades out.
                        animator.setFloatValues(MIN_ALPHA, MAX_ALPHA);
                        animator.start();
                    }
                    break;
                case BAR_WILL_DISAPPEAR:
                    if (event.equals(Event.SHOW_BAR)) {
                        state = State.TEXT_WILL_DISAPPEAR;
                        animator.reverse();
                    }
                    break;
            }
        }
    }
}
