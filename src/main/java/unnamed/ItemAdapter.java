/*
 * Generic list adapter that delegates each row to its DrawerItem: the item states a view type,
 * inflates a view, builds a ViewHolder for that view and binds its data. getView reuses a recycled
 * view only when the holder stored in its tag has the same view type, and otherwise inflates a new
 * one.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {

    public static abstract class DrawerItem {

        public abstract int getViewType();
        public abstract View createView(LayoutInflater inflater, ViewGroup parent);
        public abstract ViewHolder createHolder(View parent);
        public abstract void bindHolder(ViewHolder holder);
    }

    public static final class TextHolder extends ViewHolder {
        public TextView text;
    }

    private final int viewTypeCount;

    private final ArrayList<DrawerItem> items;
    private final LayoutInflater inflater;

    public ItemAdapter(Context context, ArrayList<DrawerItem> data) {
        this.items = data;
        // Fixed at 2, so items may only report view types 0 and 1, because the list uses the type
        // as an index below this count.
        this.viewTypeCount = 2;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        final DrawerItem item = items.get(position);
        return item.getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DrawerItem item = (DrawerItem) getItem(position);

        ViewHolder holder;
        // The tag is assumed to be a ViewHolder set by this method. A view recycled from another
        // type is replaced; for example, a header view offered for a type 1 item is discarded and
        // a new one is inflated.
        if(convertView == null || ((ViewHolder) convertView.getTag()).viewType != item.getViewType()) {
            convertView = item.createView(inflater, parent);
            holder = item.createHolder(convertView);
            holder.viewType = item.getViewType();
            convertView.setTag(holder);
        } else {
            holder =  (ViewHolder) convertView.getTag();
        }

        item.bindHolder(holder);

        return convertView;
    }



    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    public static abstract class ViewHolder{
        int viewType;
    }

}
