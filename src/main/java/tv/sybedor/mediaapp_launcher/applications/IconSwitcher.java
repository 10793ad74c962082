/*
 * Shows an app icon as two stacked full-size image views: a low-resolution one underneath and a
 * high-resolution one on top that fades in. A low-resolution icon appears at once, and the top
 * view is made transparent. A later high-resolution icon replaces the top image, and an animator
 * raises its alpha from 0 to 255 over 250 ms, covering the one below.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class IconSwitcher extends FrameLayout
{
    private ImageView highDpiIconView;
    private ImageView lowDpiIconView;
    private ValueAnimator animator;

    public IconSwitcher(Context context)
    {
        super(context);
        init(context, null);
    }

    public IconSwitcher(Context context, AttributeSet att)
    {
        super(context, att);
        init(context, null);
    }

    public IconSwitcher(Context context, AttributeSet att, int defStyle)
    {
        super(context, att, defStyle);
        init(context, null);
    }

    public void setIcon(Drawable icon)
    {
        if (lowDpiIconView == null) return;

        // Cancelling first stops a fade still running from an earlier high-resolution icon, which
        // would otherwise raise the top view's alpha again after it is reset here.
        animator.cancel();
        highDpiIconView.setAlpha(0);
        lowDpiIconView.setImageDrawable(icon);
    }

    public void setHighDpiIcon(Drawable icon)
    {
        if (highDpiIconView == null) return;

        animator.cancel();
        highDpiIconView.setAlpha(0);
        highDpiIconView.setImageDrawable(icon);
        animator.start();
    }

    private void init(Context context, AttributeSet attrs)
    {
        lowDpiIconView = createImageView(context);
        addView(lowDpiIconView);

        highDpiIconView = createImageView(context);
        addView(highDpiIconView);

        // The integer range 0 to 255 matches the int alpha range that the update listener passes
        // to setAlpha.
        animator = ValueAnimator.ofInt(0, 255);
        animator.setDuration(250);
        animator.addUpdateListener(animation ->
        {
            int alpha = (Integer)animation.getAnimatedValue();
            highDpiIconView.setAlpha(alpha);
        });
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
            }
        });
    }

    private ImageView createImageView(Context context)
    {
        ImageView view = new ImageView(context);
        ViewGroup.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        return view;
    }
}
