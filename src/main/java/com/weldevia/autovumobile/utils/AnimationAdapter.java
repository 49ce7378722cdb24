package com.weldevia.autovumobile.utils;

import android.view.animation.Animation;

/**
 * Animation listener that does nothing, so callers override only the events they need.
 */
public class AnimationAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
