/*
 * Helpers for view outlines and state-driven elevation, built on the platform StateListAnimator
 * and outline APIs from API 21.
 */
package unnamed;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class ViewElevationUtils {
  private static final int[] STATE_LIST_ANIMATOR_ATTRS = {android.R.attr.stateListAnimator};

  public static void setBoundsOutlineProvider(View view) {
    view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
  }

  /**
   * The first matching state wins. Enabled, collapsible and not collapsed gives elevation 0. Any
   * other enabled state animates to elevationTarget. The empty state set matches everything else
   * and snaps to 0 with no duration.
   */
  public static void applyElevation(View view, float elevationTarget) {
    int duration = view.getResources().getInteger(android.support.design.R.integer.app_bar_elevation_anim_duration);
    StateListAnimator sla = new StateListAnimator();
    // The minus sign requires state_collapsed to be absent.
    sla.addState(new int[]{android.R.attr.enabled, android.support.design.R.attr.state_collapsible, -android.support.design.R.attr.state_collapsed},
        ObjectAnimator.ofFloat(view, "elevation", new float[]{0.0F}).setDuration(duration));
    sla.addState(new int[]{android.R.attr.enabled}, ObjectAnimator.ofFloat(view, "elevation", new float[]{elevationTarget}).setDuration(duration));
    sla.addState(new int[0], ObjectAnimator.ofFloat(view, "elevation", new float[]{0.0F}).setDuration(0L));
    view.setStateListAnimator(sla);
  }

  public static void loadStateListAnimator(View view, AttributeSet attrs, int defStyleRes) {
    Context context = view.getContext();
    // Reads only the stateListAnimator attribute, with defStyleRes as the fallback style; index 0
    // refers to that single attribute.
    TypedArray array = context.obtainStyledAttributes(attrs, STATE_LIST_ANIMATOR_ATTRS, 0, defStyleRes);

    try {
      if (array.hasValue(0)) {
        StateListAnimator sla = AnimatorInflater.loadStateListAnimator(context, array.getResourceId(0, 0));
        view.setStateListAnimator(sla);
      }
    } finally {
      // Recycled in finally, so the typed array is returned even if loading throws.
      array.recycle();
    }

  }
}
