/*
 * Binds a caller-owned list of profiles to list rows that show a title, a description and a marker
 * image. The marker is visible only on the row whose profile id equals selectedId. An empty title
 * or description falls back to a default string. Unless disableHighlight is set, a profile for
 * which usesAdvancedLayout is true gets its title passed through TextStyles.appendVersionText. Row
 * views are recycled, with their child views cached in a ViewHolder tag.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.syretra.app.tinycore.R;

public final class ProfileAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Profile> profiles;
    public boolean disableHighlight = false;
    public int selectedId = -1;

    public ProfileAdapter(Context context, ArrayList<Profile> profiles) {
        this.context = context;
        this.profiles = profiles;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * notifyDataSetChanged makes the visible rows rebind, which moves the marker to the new
     * selection.
     */
    public final void setSelectedId(int selectId) {
        selectedId = selectId;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return profiles.size();
    }

    @Override
    public final Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Row ids are not used; every position reports 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows cache their child lookups in the tag and recycled rows read them back, so
        // findViewById runs once per row view.
        if (convertView == null) {
            //noinspection ConstantConditions
            convertView = inflater.inflate(R.layout.view_listitem_profile, parent, false);

            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.title);
            holder.textView = convertView.findViewById(R.id.text);
            holder.imageView = convertView.findViewById(R.id.image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Profile profile = profiles.get(position);

        if (selectedId == profile.id) {
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the image's space in the layout on unselected rows.
            holder.imageView.setVisibility(View.INVISIBLE);
        }

        String title;
        if (TextUtils.isEmpty(profile.name)) {
            title = context.getString(R.string.text_profile_default_name);
        } else {
            title = profile.name;
        }

        if (!disableHighlight && profile.usesAdvancedLayout()) {
            holder.titleView.setText(TextStyles.appendVersionText(context, title), TextView.BufferType.SPANNABLE);
        } else {
            holder.titleView.setText(title);
        }

        if (TextUtils.isEmpty(profile.description)) {
            holder.textView.setText(context.getString(R.string.text_profile_default_description));
        } else {
            holder.textView.setText(profile.description);
        }

        return convertView;
    }

    final static class ViewHolder {
        TextView titleView;
        TextView textView;
        ImageView imageView;
    }

}
