/*
 * Text view that takes its font from the application's FontsProvider, multiplies any background by
 * the focus colour, and can scale and dim itself when it loses focus. Every constructor calls the
 * shared private init, which reads the customFont and hasFocusAnimation attributes. The font is
 * then applied, the background tinted, and the focus listener and the shrink animator it drives
 * are set up only when focus animation is enabled.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.Resources;
import tv.dorlanex.R;

public class CustomFontTextView extends AppCompatTextView {
    /**
     * An unfocused view is drawn at 80% size and 50% opacity; a focused one is drawn at full size
     * and opacity.
     */
    private final float NON_FOCUSED_VIEW_SCALE = 0.8f;
    private final float NON_FOCUSED_VIEW_ALPHA = 0.5f;

    private final float FOCUSED_VIEW_SCALE = 1.0f;
    private final float FOCUSED_VIEW_ALPHA = 1.0f;

    /**
     * Created only when hasFocusAnimation is true; otherwise it stays null and no focus listener
     * uses it.
     */
    private ValueAnimator focusAnimation;
    private boolean hasFocusAnimation;

    private FontsProvider fontsProvider;

    public CustomFontTextView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomFontTextView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFontTextView(Context context,  AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Relies on fontsProvider, which init sets during construction, so this can be called any time
     * after the view exists.
     */
    public void setFont(FontsProvider.FontType fontType) {
        setTypeface(fontsProvider.getFont(fontType));
    }

    private void init(Context context, AttributeSet attrs) {
        // The application context must be a LauncherApp, or this cast throws ClassCastException.
        fontsProvider = ((LauncherApp)context.getApplicationContext()).getFontsProvider();
        hasFocusAnimation = false;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, Resources.styleable.CustomFontTextView, 0, 0);

        try {
            // A missing attribute gives -1, which falls to the default branch and keeps the
            // inherited typeface; 0, 1 and 2 select BASE, BASE_THIN and REGULAR.
            int fontType = typedArray.getInteger(Resources.styleable.CustomFontTextView_customFont, -1);

            switch (fontType) {
                case 0:
                    setTypeface(fontsProvider.getFont(FontsProvider.FontType.BASE));
                    break;

                case 1:
                    setTypeface(fontsProvider.getFont(FontsProvider.FontType.BASE_THIN));
                    break;

                case 2:
                    setTypeface(fontsProvider.getFont(FontsProvider.FontType.REGULAR));
                    break;

                default:
                    break;
            }

            hasFocusAnimation = typedArray.getBoolean(Resources.styleable.CustomFontTextView_hasFocusAnimation, false);

        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            typedArray.recycle();
        }

        Drawable background = getBackground();
        if (background != null) {
            // MULTIPLY scales each background channel by the matching channel of the focus colour,
            // so a white background takes that exact colour.
            background.setColorFilter(getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }

        if (hasFocusAnimation) {
            // Runs from 1.0 down to 0.8 in 100 ms and is played only on focus loss; gaining focus
            // jumps straight to full size.
            focusAnimation = ValueAnimator.ofFloat(1.0f, NON_FOCUSED_VIEW_SCALE).setDuration(100);
            focusAnimation.addUpdateListener(animator -> {
                float value = (Float) animator.getAnimatedValue();
                CustomFontTextView.this.setScaleX(value);
                CustomFontTextView.this.setScaleY(value);
            });

            setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Cancelling first stops a running shrink from overwriting the full scale set
                    // just below on its next frame.
                    if (focusAnimation.isRunning()) {
                        focusAnimation.cancel();
                    }
                    setScaleX(FOCUSED_VIEW_SCALE);
                    setScaleY(FOCUSED_VIEW_SCALE);
                    setAlpha(FOCUSED_VIEW_ALPHA);
                } else {
                    focusAnimation.start();
                    setAlpha(NON_FOCUSED_VIEW_ALPHA);
                }
            });

            // Gives a view that starts without focus its unfocused look at once, with no
            // animation.
            if (!hasFocus()) {
                setScaleX(NON_FOCUSED_VIEW_SCALE);
                setScaleY(NON_FOCUSED_VIEW_SCALE);
                setAlpha(NON_FOCUSED_VIEW_ALPHA);
            }
        }
    }
}
