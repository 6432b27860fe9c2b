/*
 * Holds a list of state-set and animator pairs. A single shared listener, attached to each added
 * animator, clears runningAnimator when that animator ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;

final class StateAnimationTracker {
  final ArrayList<StateAnimation> entries = new ArrayList<>();
  StateAnimation lastEntry = null;
  ValueAnimator runningAnimator = null;
  private final Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
    @Override
    public final void onAnimationEnd(Animator animator) {
      // Clears the field only if the ending animator is still the one recorded as running.
      if (runningAnimator == animator) {
        runningAnimator = null;
      }

    }
  };


  public final void addAnimation(int[] stateSpec, ValueAnimator animator) {
    StateAnimation entry = new StateAnimation(stateSpec, animator);
    animator.addListener(listener);
    entries.add(entry);
  }

  static final class StateAnimation {

    final ValueAnimator animator;
    final int[] states;

    StateAnimation(int[] states, ValueAnimator animator) {
      this.states = states;
      this.animator = animator;
    }
  }
}
