package net.dalneza.jendelasekolah.android.util.func;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Each call builds a new, unstarted animation, so it also runs when handed to View.setAnimation.
 */
public class AnimFactory
{
    public static Animation SlideIn_LeftToRight(int duration)
    {
        return slide(-1f, 0f, duration);
    }

    public static Animation SlideIn_RightToLeft(int duration)
    {
        return slide(1f, 0f, duration);
    }

    public static Animation SlideIn_TopToBottom(int duration)
    {
        return slide(0f, -1f, duration);
    }

    public static Animation SlideIn_BottomToTop(int duration)
    {
        return slide(0f, 1f, duration);
    }

    public static Animation FadeIn(int duration)
    {
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(duration);
        return anim;
    }

    // Moves from (fromX, fromY), in widths and heights of the view itself, to where it belongs.
    private static Animation slide(float fromX, float fromY, int duration)
    {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(duration);
        return anim;
    }
}
