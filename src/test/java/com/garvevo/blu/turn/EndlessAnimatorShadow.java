/*
 * Shadows ValueAnimator so that setRepeatCount hands the count unchanged to the real class,
 * letting an INFINITE repeat stay infinite under Robolectric.
 */
package com.garvevo.blu.turn;

import android.animation.ValueAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Keeps an endless animation endless, as on a phone: the app's spinners mark a scan in progress.
 * Robolectric cuts them to one repeat; with the Choreographer paused, time passes only in idle().
 */
@Implements(ValueAnimator.class)
public class EndlessAnimatorShadow extends ShadowValueAnimator {
    @RealObject
    private ValueAnimator realObject;

    @Implementation
    @Override
    protected void setRepeatCount(int count) {
        // @Direct calls the real ValueAnimator method and skips every shadow, so this override
        // does not call itself.
        reflector(Real.class, realObject).setRepeatCount(count);
    }

    @ForType(ValueAnimator.class)
    interface Real {
        @Direct
        void setRepeatCount(int count);
    }
}
