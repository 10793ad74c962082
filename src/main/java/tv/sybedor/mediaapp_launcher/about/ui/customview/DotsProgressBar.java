/*
 * Draws three dots in a row that bob up and down in a staggered wave while the view is visible. An
 * endlessly repeating ValueAnimator serves only as a frame tick: its listener adds the elapsed
 * wall-clock time to a 2000 ms cycle counter, hands that counter to each Dot to compute its
 * vertical offset, then invalidates so onDraw repaints. setVisibility and onLayout start or end
 * the animator to match visibility, and detaching ends it.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {

    // размер точек
    private int dotRadius = 4;
    // амплитуда колебания
    private int amplitude = 4;
    // частота колебания (Гц)
    private float freq = 1f;

    private Paint dotPaint;
    private Dot dot1;
    private Dot dot2;
    private Dot dot3;

    private float centerX;
    private float centerY;

    private ValueAnimator animation;

    private long lastTime;
    private int time;

    private String TAG = getClass().getName();

    public DotsProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Set the color of the dots.
     */
    public void setColor(int color) {
        dotPaint.setColor(color);
    }

    /**
     * Set the visibility of the view and start or stop the animation accordingly.
     */
    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
        if (v == View.VISIBLE) {
            animation.start();
        } else {
            animation.end();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Outer dots sit three radii either side of centre, so the row spans eight radii; ten
        // radii leaves one radius of margin per side, 40 pixels with radius 4.
        int desiredWidth = 5 * 2 * dotRadius;
        // A dot centre swings up to amplitude above or below the middle, so 8 + 8 = 16 pixels fits
        // it exactly.
        int desiredHeight = 2 * dotRadius + 2 * amplitude;
        int width = reconcileSize(desiredWidth, widthMeasureSpec);
        int height = reconcileSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getVisibility() == VISIBLE) {
            animation.start();
        } else {
            animation.end();
        }
        // Recomputed on every layout so onDraw follows size changes; integer division drops the
        // half pixel on odd sizes.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Positive deltaY moves a dot down, since canvas y grows downward.
        canvas.drawCircle(centerX - 3 * dotRadius, centerY + dot1.deltaY, dotRadius, dotPaint);
        canvas.drawCircle(centerX, centerY + dot2.deltaY, dotRadius, dotPaint);
        canvas.drawCircle(centerX + 3 * dotRadius, centerY + dot3.deltaY, dotRadius, dotPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animation != null) {
            animation.end();
        }
    }

    private void init(Context context, AttributeSet attrs) {

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.GRAY);

        // Each dot moves for a 1000 ms window, one full period at 1 Hz, starting 250 ms after its
        // left neighbour; from 1500 to 2000 ms all three rest.
        dot1 = new Dot(amplitude, freq, 0, 1000);
        dot2 = new Dot(amplitude, freq, 250, 1250);
        dot3 = new Dot(amplitude, freq, 500, 1500);

        time = 0;
        lastTime = System.currentTimeMillis();
        // Setup the animation.
        if (animation == null) {
            // The animated value is never read; the phase comes from time and lastTime instead.
            animation = ValueAnimator.ofInt(0, 2000);
            animation.setStartDelay(0);
            animation.setDuration(2000);
            animation.setRepeatCount(ValueAnimator.INFINITE);
            animation.setRepeatMode(ValueAnimator.RESTART);
            animation.addUpdateListener((ValueAnimator valueAnimator) -> {
                int deltaTime = (int) (System.currentTimeMillis() - lastTime);
                time += deltaTime;
                // Wraps the cycle and discards the overshoot: 1990 ms plus a 16 ms frame gives 0,
                // not 6.
                if (time >= 2000) {
                    time = 0;
                }
                lastTime = System.currentTimeMillis();
                dot1.animate(time);
                dot2.animate(time);
                dot3.animate(time);
                invalidate();
            });
        }
        // With the default scale of 1 nothing starts here, and setVisibility or onLayout start the
        // animator later.
        if (getScaleX() == 0) {
            animation.start();
        }
    }

    /**
     * Combine a desired dimension with the measure spec from the system.
     */
    private int reconcileSize(int contentSize, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                // The view shrinks to fit the limit but never grows past its content size.
                return contentSize < specSize ? contentSize : specSize;
            case MeasureSpec.UNSPECIFIED:
            default:
                return contentSize;
        }
    }

    private static class Dot {

        private enum AnimationState { ANIMATION, PAUSE }

        private final int amplitude;
        private final long periodMs;
        private final double omega;

        private AnimationState state = AnimationState.ANIMATION;

        private int startTime;
        private int endTime;

        public float deltaY;

        public Dot(int amplitude, float freq, int startTime, int endTime) {
            // deltaY starts at amplitude, the resting bottom position, so the first draw before
            // any frame is already consistent.
            this.deltaY = this.amplitude = amplitude;
            this.periodMs = (long) (1 / freq * 1000);
            // Radians per second; animate divides milliseconds by 1000 to match.
            this.omega = 2 * Math.PI * freq;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public void animate(long time) {
            if (!(time >= startTime && time <= endTime)) {
                state = AnimationState.PAUSE;
            } else {
                state = AnimationState.ANIMATION;
                // Shifts time so the phase is zero at the window start.
                time -= startTime;
            }
            switch (state) {
                case ANIMATION:
                    // A quarter-turn shift makes this a cosine: +amplitude at offset 0, -amplitude
                    // (top) at 500 ms, back to +amplitude at 1000 ms, matching PAUSE so there is
                    // no jump.
                    deltaY = (float) (amplitude * Math.sin(omega * (time / 1000.f) + (Math.PI / 2)));
                    break;
                case PAUSE:
                    deltaY = amplitude;
                    break;
            }
        }
    }
}
