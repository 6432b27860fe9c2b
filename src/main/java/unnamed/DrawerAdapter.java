/*
 * Drawer list adapter with two row kinds built on ItemAdapter: headers of view type 0 and text
 * entries of view type 1. Each item inflates its own layout and wraps the inflated root, which
 * must itself be a TextView, in a TextHolder. Rows of view type 0 are reported as disabled, so
 * headers cannot be selected.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.syretra.app.tinycore.R;

public final class DrawerAdapter extends ItemAdapter {

    public DrawerAdapter(final Context context, final ArrayList<DrawerItem> data) {
        super(context, data);
    }

    public static final class SimpleItem extends DrawerItem {

        public final CharSequence text;
        /**
         * A number carried with the entry for code that handles a selection; the adapter itself
         * never reads it.
         */
        public final int value;

        public SimpleItem(final CharSequence text, final int value){
            this.text = text;
            this.value = value;
        }

        @Override
        public final int getViewType() {
            return 1;
        }

        @Override
        public final View createView(final LayoutInflater inflater, final ViewGroup parent) {
            return inflater.inflate(R.layout.listitem_drawer_simple, parent, false);
        }

        @Override
        public final ViewHolder createHolder(final View parent) {
            final TextHolder holder = new TextHolder();
            // The layout root is cast directly, so listitem_drawer_simple must have a TextView as
            // its root.
            holder.text = (TextView) parent;
            return holder;
        }

        @Override
        public final void bindHolder(final ViewHolder holder) {
            ((TextHolder)holder).text.setText(text);
        }
    }

    public static final class HeaderItem extends DrawerItem {

        private final CharSequence text;

        public HeaderItem(final CharSequence text){
            this.text = text;
        }

        @Override
        public final int getViewType() {
            return 0;
        }

        @Override
        public final View createView(final LayoutInflater inflater, final ViewGroup parent) {
            return inflater.inflate(R.layout.listitem_drawer_header, parent, false);
        }

        @Override
        public final ViewHolder createHolder(final View parent) {
            TextHolder holder = new TextHolder();
            holder.text = (TextView) parent;
            return holder;
        }

        @Override
        public final void bindHolder(final ViewHolder holder) {
            ((TextHolder)holder).text.setText(text);
        }
    }

    @Override
    public final boolean isEnabled(final int position) {
        // Disabled rows are not clickable in the list. Type 0 marks headers, so a header at
        // position 0 gives false here.
        return getItemViewType(position) != 0;
    }
}
