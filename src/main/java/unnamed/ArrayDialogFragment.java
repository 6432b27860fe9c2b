/*
 * Shows a list dialog that keeps the base dialog's title, buttons and cancel flags and takes its
 * items from an array resource; tapping an item reaches the shared click listener with which set
 * to the item's position.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import org.syretra.app.tinycore.R;

public class ArrayDialogFragment extends AlertDialogFragment {

    public static final class ArrayBuilder extends Builder<ArrayBuilder> {
        /**
         * Always stores the same array resource; it takes no argument.
         */
        public final ArrayBuilder setItemsResId(){
            arguments.putInt("arrayResId", R.array.menu_options_profile);
            return this;
        }

        @Override
        protected final Class<? extends AlertDialogFragment> getFragmentClass() {
            return ArrayDialogFragment.class;
        }
    }


    @Override
    public final AlertDialog.Builder buildDialog(AlertDialog.Builder builder, Bundle arguments, Bundle savedInstanceState) {
        builder = super.buildDialog(builder, arguments, savedInstanceState);

        int arrayResId = arguments.getInt("arrayResId");
        builder.setItems(arrayResId, clickListener);

        return builder;
    }
}
