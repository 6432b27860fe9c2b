/*
 * A coordinator behaviour that lays out its child normally, then shifts it by stored top and left
 * offsets through a ViewOffsetHelper. Offsets requested before the first layout are kept as
 * pending values and applied once the helper exists.
 */
package unnamed;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
  private ViewOffsetHelper offsetHelper;
  private int pendingOffset = 0;
  private int pendingLeftOffset = 0;

  public ViewOffsetBehavior() {
  }

  public ViewOffsetBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
    this.layoutChild(parent, child, layoutDirection);
    if (this.offsetHelper == null) {
      this.offsetHelper = new ViewOffsetHelper(child);
    }

    // Records the fresh layout position as the base for offsets, then moves the view back to its
    // stored offsets, which layout had reset.
    this.offsetHelper.layoutTop = this.offsetHelper.view.getTop();
    this.offsetHelper.layoutLeft = this.offsetHelper.view.getLeft();
    this.offsetHelper.updateOffsets();
    // Applies, then clears, any offsets requested before the helper existed.
    if (this.pendingOffset != 0) {
      this.offsetHelper.setTopAndBottomOffset(this.pendingOffset);
      this.pendingOffset = 0;
    }

    if (this.pendingLeftOffset != 0) {
      if (offsetHelper.offsetLeft != this.pendingLeftOffset) {
        offsetHelper.offsetLeft = this.pendingLeftOffset;
        offsetHelper.updateOffsets();
      }
      this.pendingLeftOffset = 0;
    }

    return true;
  }

  public boolean setTopAndBottomOffset(int offset) {
    if (this.offsetHelper != null) {
      return this.offsetHelper.setTopAndBottomOffset(offset);
    } else {
      // Returns false because the view hasn't moved yet.
      this.pendingOffset = offset;
      return false;
    }
  }

  public int getTopAndBottomOffset() {
    // Reports 0 until the first layout, even when an offset is pending.
    return this.offsetHelper != null ? this.offsetHelper.offsetTop : 0;
  }

  protected void layoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
    parent.onLayoutChild(child, layoutDirection);
  }
}
