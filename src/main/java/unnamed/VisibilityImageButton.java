/*
 * An image button that remembers the visibility last set through the public setter, separately
 * from changes made internally with fromUser false.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class VisibilityImageButton extends ImageButton {
  /**
   * Initialised from the view's visibility right after the superclass constructor runs.
   */
  private int userSetVisibility = this.getVisibility();

  public VisibilityImageButton(Context context) {
    this(context, null);
  }

  public VisibilityImageButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VisibilityImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  protected final void setVisibilityInternal(int visibility, boolean fromUser) {
    super.setVisibility(visibility);
    // Internal changes leave the remembered value untouched.
    if (fromUser) {
      this.userSetVisibility = visibility;
    }

  }

  public final int getUserSetVisibility() {
    return userSetVisibility;
  }

  @Override
  public void setVisibility(int visibility) {
    this.setVisibilityInternal(visibility, true);
  }
}
