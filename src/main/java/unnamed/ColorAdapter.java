/*
 * Feeds a list of color ints into list rows. Each row is a ColorCircle inflated from
 * view_listitem_color and tinted with the color at its position. The list is held by reference,
 * not copied.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.view.ColorCircle;

public final class ColorAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Integer> colors;

    public ColorAdapter(Context context, List<Integer> colors) {
        this.colors = colors;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return colors.size();
    }

    @Override
    public final Object getItem(int position) {
        return colors.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ColorCircle view;
        if (convertView == null) {
            //noinspection ConstantConditions
            view = (ColorCircle) inflater.inflate(R.layout.view_listitem_color, parent, false);
        } else {
            view = (ColorCircle) convertView;
        }
        view.setColor(colors.get(position));
        return view;
    }

}
