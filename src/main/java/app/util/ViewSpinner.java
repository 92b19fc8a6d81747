/*
 * Spins views endlessly with a linear rotation from 0 to 359 degrees and keeps at most one running
 * animator per view in a WeakHashMap keyed by the view. spinWithDuration stops any earlier spin
 * before it starts and records a new one. The animator's cancel and end listeners drop the map
 * entry, so isSpinning reports false after stopSpin.
 */
package app.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.WeakHashMap;

public class ViewSpinner {
    public static WeakHashMap<View, ObjectAnimator> animators = new WeakHashMap<>();

    public static boolean isSpinning(final View view) {
        ObjectAnimator objectAnimator = animators.get(view);
        if (objectAnimator != null) {
            return objectAnimator.isRunning();
        }
        return false;
    }

    public static void spin(final View view) {
        spinWithDuration(view, 1000);
    }

    /**
     * i is the time in milliseconds for one turn; spin passes 1000.
     */
    public static void spinWithDuration(final View view, final int i) {
        // A spin already running on this view is cancelled first, so only one rotates.
        stopSpin(view);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0.0f, 359.0f);
        // Repeats forever; only stopSpin or an external cancel ends it.
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(i);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                animators.remove(view);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animators.remove(view);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        animators.put(view, animator);
    }

    public static void stopSpin(final View view) {
        ObjectAnimator objectAnimator = animators.get(view);
        if (objectAnimator != null) {
            // cancel also runs the listener's remove, and the explicit remove below leaves the map
            // cleared either way.
            objectAnimator.cancel();
            animators.remove(view);
        }
    }
}
