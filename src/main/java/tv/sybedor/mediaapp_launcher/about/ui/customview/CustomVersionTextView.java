/*
 * Single-line label that draws its own text with a private TextPaint, centred in the view,
 * optionally on a filled pill-shaped frame. setText chooses both the string and whether the frame
 * shows; framed text is fully opaque and unframed text is at 40%. onMeasure sizes the view from
 * the paint's font metrics and records the cap height, which onDraw uses to centre capital letters
 * vertically. The font comes from the customFont attribute or from setFont and setTypeface, which
 * always act on the paint rather than on TextView's own typeface.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.Resources;
import tv.dorlanex.R;

public class CustomVersionTextView extends CustomFontTextView {
    private String text;
    private boolean enableSelectFrame;
    /**
     * Pixel height of the bounds of "H" in the current paint; it is refreshed on every measure and
     * read by onDraw.
     */
    private float capHeight;

    private TextPaint textPaint;
    private Paint backgroundPaint;
    private RectF backgroundRect;

    private final float SELECTED_VIEW_ALPHA = 1.0f;
    private final float NON_SELECTED_VIEW_ALPHA = 0.4f;

    private FontsProvider fontsProvider;

    public CustomVersionTextView(Context context) {
        super(context);

        // Set after super returns, because the field initialisers and this class's init run only
        // once the parent constructor has finished.
        text = "";
        capHeight = 0;

        init(context, null);
    }

    public CustomVersionTextView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        text = "";
        capHeight = 0;

        init(context, attrs);
    }

    public CustomVersionTextView(Context context,  AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        text = "";
        capHeight = 0;

        init(context, attrs);
    }

    /**
     * Changes only the paint used by onDraw; requestLayout is needed because the glyph widths, and
     * so the measured width, depend on the typeface.
     */
    public void setTypeface(FontsProvider.FontType fontType) {
        Typeface typeface = fontsProvider.getFont(fontType);
        textPaint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    public void setText(String str) {
        setText(str, false);
    }

    /**
     * A null string is stored as "". Selected text gets alpha 255 and unselected text (int)(0.4 *
     * 255) = 102.
     */
    public void setText(String str, boolean isSelected) {
        text = (str == null) ? "" : str;
        this.enableSelectFrame = isSelected;

        // Strings passed with a String static type resolve to these overloads; text set through
        // TextView's CharSequence setters is not what onDraw paints.
        float alpha = isSelected ? SELECTED_VIEW_ALPHA : NON_SELECTED_VIEW_ALPHA;
        textPaint.setAlpha((int) (alpha * 255));

        requestLayout();
        invalidate();
    }

    @Override
    public void setFont(FontsProvider.FontType fontType) {
        // Overriding routes the parent's setFont to the private paint, which is what this view
        // actually draws with.
        setTypeface(fontType);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        String textValue = (text == null) ? "" : text;
        float textWidth = textPaint.measureText(textValue);
        // FontMetrics.top is negative because it lies above the baseline, so negating it and
        // adding bottom gives the full line height.
        float textHeight = -fontMetrics.top + fontMetrics.bottom;

        // textHeight is added as horizontal room around the text inside the frame.
        float backgroundWidth = (enableSelectFrame) ? textWidth + textHeight : textWidth;

        // Example: textWidth 100, top -20 and bottom 5 give textHeight 25; framed, the width is
        // 125 plus horizontal padding, and unframed it is 100 plus padding.
        int widthSize  = Math.round(backgroundWidth + getPaddingLeft() + getPaddingRight());
        int heightSize = Math.round(textHeight + getPaddingTop() + getPaddingBottom());

        int measuredWidth  = reconcileSize(widthSize, widthMeasureSpec);
        int measuredHeight = reconcileSize(heightSize, heightMeasureSpec);

        Rect capRect = new Rect();
        // Cap height is measured on capital H so vertical centring follows capital letters rather
        // than ascenders or descenders.
        textPaint.getTextBounds("H", 0, 1, capRect);
        capHeight = capRect.height();

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No call is made to super.onDraw, so only the frame and text drawn here appear.
        int backgroundWidth  = canvas.getWidth();
        int backgroundHeight = canvas.getHeight();

        float backgroundCenterX = 0.5f * backgroundWidth;
        // Example: height 40 and cap height 12 put the baseline at 26, so capitals span 14 to 26
        // and are centred on 20.
        float baselineY = (capHeight + backgroundHeight) / 2f;

        // Draw background.
        if (enableSelectFrame && !(text == null) && !text.isEmpty()) {
            backgroundRect.set(0, 0, backgroundWidth, backgroundHeight);
            // A corner radius of half the height turns the ends of the rectangle into semicircles.
            int radius = backgroundHeight / 2;
            canvas.drawRoundRect(backgroundRect, radius, radius, backgroundPaint);
        }

        // Draw text.
        float startX = Math.round(backgroundCenterX - 0.5f * textPaint.measureText(text));
        canvas.drawText(text, startX, baselineY, textPaint);
    }

    private void init(Context context, AttributeSet attrs) {
        int backgroundColor = getResources().getColor(R.color.available_update_bg);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, android.R.color.white));

        float scaledDensity  = getResources().getDisplayMetrics().scaledDensity;
        float defaultTextSize = 16f * scaledDensity;
        textPaint.setTextSize(Math.round(defaultTextSize));
        // Takes TextView's current text size, which reflects any textSize attribute, as the size
        // of the paint used for measuring and drawing.
        textPaint.setTextSize(getTextSize());

        backgroundRect = new RectF();
        enableSelectFrame = false;

        fontsProvider = ((LauncherApp)context.getApplicationContext()).getFontsProvider();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, Resources.styleable.CustomVersionTextView, 0, 0);

        try {
            // Same mapping as the parent: -1 when absent keeps the paint's default typeface, and
            // 0, 1 and 2 select BASE, BASE_THIN and REGULAR.
            int fontType = typedArray.getInteger(Resources.styleable.CustomVersionTextView_customFont, -1);

            switch (fontType) {
                case 0:
                    textPaint.setTypeface(fontsProvider.getFont(FontsProvider.FontType.BASE));
                    break;

                case 1:
                    textPaint.setTypeface(fontsProvider.getFont(FontsProvider.FontType.BASE_THIN));
                    break;

                case 2:
                    textPaint.setTypeface(fontsProvider.getFont(FontsProvider.FontType.REGULAR));
                    break;

                default:
                    break;
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Applies the parent's MeasureSpec to the content size: EXACTLY uses the given size, AT_MOST
     * caps the content (150 against 120 gives 120), and UNSPECIFIED returns the content size.
     */
    private int reconcileSize(int contentSize, int measureSpec) {
        final int mode = View.MeasureSpec.getMode(measureSpec);
        final int size = View.MeasureSpec.getSize(measureSpec);

        switch (mode) {
            case View.MeasureSpec.EXACTLY:
                return size;
            case View.MeasureSpec.AT_MOST:
                return (contentSize < size) ? contentSize : size;
            case View.MeasureSpec.UNSPECIFIED:
            default:
                return contentSize;
        }
    }
}
