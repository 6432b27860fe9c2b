/*
 * Keeps a view displaced from its laid-out position by a top offset and a left offset.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

final class ViewOffsetHelper {
  final View view;
  int layoutTop;
  int layoutLeft;
  int offsetTop;
  int offsetLeft;

  public ViewOffsetHelper(View view) {
    this.view = view;
  }

  final void updateOffsets() {
    // Moves by the wanted offset minus the current displacement; for example, layoutTop 100, top
    // now 110 and offsetTop 30 move it 20 further.
    ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
    ViewCompat.offsetLeftAndRight(view, offsetLeft - (view.getLeft() - this.layoutLeft));
  }

  public final boolean setTopAndBottomOffset(int offset) {
    if (offsetTop != offset) {
      offsetTop = offset;
      updateOffsets();
      return true;
    } else {
      return false;
    }
  }
}
