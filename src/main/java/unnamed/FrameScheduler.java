/*
 * Drives time-based animations from display frame callbacks. One shared scheduler holds a list of
 * FrameAnimation objects. On each frame it stamps a start time on new animations, turns elapsed
 * time into a 0..1 progress through each animation's interpolator, passes the result to
 * applyProgress, and removes finished ones. It asks for another frame only while the list is
 * non-empty, and addAnimation re-arms the callback when the list goes from empty to one entry.
 */
package unnamed;

import android.view.Choreographer;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;

public final class FrameScheduler implements Choreographer.FrameCallback {
    private static FrameScheduler instance = null;
    private final ArrayList<FrameAnimation> animations = new ArrayList<>();

    private FrameScheduler() {
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * The lock is on the class, so concurrent first calls create only one scheduler.
     */
    public static FrameScheduler getInstance() {
        FrameScheduler frameScheduler;
        synchronized (FrameScheduler.class) {
            if (instance == null) {
                instance = new FrameScheduler();
            }
            frameScheduler = instance;
        }
        return frameScheduler;
    }

    /**
     * The callback is posted to the calling thread's Choreographer, which needs a Looper on that
     * thread.
     */
    public final void addAnimation(FrameAnimation animation) {
        synchronized (this) {
            this.animations.add(animation);
            // Only the entry that makes the list non-empty posts a callback. While entries remain,
            // doFrame reposts itself, so later additions join that running loop.
            if (this.animations.size() == 1) {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    }

    @Override // android.view.Choreographer.FrameCallback
    public final synchronized void doFrame(long frameTimeNanos) {
        Iterator<FrameAnimation> it = this.animations.iterator();
        while (it.hasNext()) {
            FrameAnimation animation = it.next();
            // An animation gets its final value on the frame that marks it finished and is removed
            // on the following frame.
            if (animation.finished) {
                it.remove();
            } else {
                double startDelta = frameTimeNanos;
                // A start time of -1 marks an animation that has not yet seen a frame. Its first
                // frame records the start time and applies the interpolated value for progress 0.
                if (animation.startTimeNanos == -1.0d) {
                    animation.startTimeNanos = startDelta;
                    animation.applyProgress(animation.interpolator.getInterpolation(0.0f));
                } else {
                    double timePassed = startDelta - animation.startTimeNanos;
                    // With the default duration of 500,000,000 ns, a frame 250,000,000 ns after
                    // the start gives progress 0.5. At 600,000,000 ns the ratio 1.2 is clamped to
                    // 1 and the animation is marked finished.
                    float progress = (float) (timePassed / animation.durationNanos);
                    if (progress >= 1.0d) {
                        animation.finished = true;
                        progress = 1.0f;
                    }
                    animation.applyProgress(animation.interpolator.getInterpolation(progress));
                }
            }
        }
        // Once the list is empty no callback is posted, and the loop stays idle until addAnimation
        // posts again.
        if (this.animations.size() > 0) {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Base for one animation. Subclasses implement applyProgress to receive the interpolated
     * value. Both constructors fix the duration at half a second in nanoseconds and differ only in
     * the interpolator, which is linear by default.
     */
    public static abstract class FrameAnimation {
        final Interpolator interpolator;
        final double durationNanos;
        public boolean finished;
        public double startTimeNanos;

        public abstract void applyProgress(float f);

        public FrameAnimation() {
            this.finished = false;
            this.startTimeNanos = -1.0d;
            this.interpolator = new LinearInterpolator();
            this.durationNanos = 500000000.0d;
        }

        public FrameAnimation(Interpolator interpolator) {
            this.finished = false;
            this.startTimeNanos = -1.0d;
            this.interpolator = interpolator;
            this.durationNanos = 500000000.0d;
        }
    }
}
