/*
 * Finds a TextView by id inside a view and sets its text. A shortcut sets the kernel-not-supported
 * string resource.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import org.syretra.app.tinycore.R;

public final class TextViewUtils {
  public static TextView setNotSupportedText(View v, int textId) {
    return setTextById(v, textId, v.getResources().getText(R.string.text_not_supported_by_kernel));
  }

  public static TextView setTextById(View v, int textId, CharSequence charSequence) {
    TextView textView = (TextView) v.findViewById(textId);
    textView.setText(charSequence);

    return textView;
  }
}
