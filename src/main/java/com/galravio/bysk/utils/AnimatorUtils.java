package com.galravio.bysk.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates one channel's view to its frame's full size and back; each animation ends through the
 * listener that the caller passes.
 */
public class AnimatorUtils {
    private static final long DURATION = 300;

    /**
     * Moves the view up from its top offset to the top of its frame while it grows to the screen
     * width and to toBottom, the frame's height.
     */
    public static void screen(final View view, Activity activity, int top, int toBottom, int index, Animator.AnimatorListener listener) {
        LogUtil.i("screen:" + index);
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int fromWidth = view.getWidth(), fromHeight = view.getHeight();
        final int toWidth = CommonUtil.getScreenWidth(activity);
        final int height = toBottom;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                params.width = (int) (fromWidth + (toWidth - fromWidth) * f);
                params.height = (int) (fromHeight + (height - fromHeight) * f);
                view.setLayoutParams(params);
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator, ObjectAnimator.ofFloat(view, "translationY", 0, -top));
        start(set, listener);
    }

    /**
     * Moves the view back down by its top offset; the listener then gives it its split size.
     */
    public static void small(View view, Activity activity, int top, int toBottom, int index, Animator.AnimatorListener listener) {
        LogUtil.i("small:" + index);
        start(ObjectAnimator.ofFloat(view, "translationY", -top, 0), listener);
    }

    private static void start(Animator animator, Animator.AnimatorListener listener) {
        animator.setDuration(DURATION);
        animator.addListener(listener);
        animator.start();
    }
}
