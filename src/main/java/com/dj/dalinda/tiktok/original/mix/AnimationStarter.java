/*
 * Runnable that starts an animation on a view later, holding the view only through a weak
 * reference so a queued runnable does not keep it alive.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation anim) {
        viewRef = new WeakReference<>(view);
        animation = anim;
    }

    @Override
    public void run() {
        View view = viewRef.get();
        Animation anim = animation;
        // Skips the view if it was collected, if the animation is null, or if the view is GONE; an
        // INVISIBLE view is still animated.
        if (view != null && anim != null && view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
