package unnamed;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.preferences.ColorPreference;
import org.syretra.app.tinycore.view.ColorPicker;

/**
 * Color dialog with a preset grid tab and a custom picker tab. The choice is applied when the
 * dialog is dismissed.
 */
public final class ColorPickerDialog extends PreferenceDialogFragment
        implements TabLayout.b, AdapterView.OnItemClickListener {

    private final List<Integer> colors = new ArrayList<>();
    /**
     * -2 means nothing chosen, -1 means the custom picker color, and 0 or more is an index into
     * colors.
     */
    private int selectedIndex;
    private ColorPicker picker;

    public static ColorPickerDialog newInstance(ColorPreference preference) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle(1);
        args.putString("key", preference.key);
        args.putInt("color", preference.color);
        dialog.setArguments(args);
        return dialog;
    }

    //Tab selection: tab 1 holds the custom color picker
    @Override
    public void a(TabLayout.e tab) {
        if(tab.e == 1) {
            ((DialogBuild) dialog).views.pickerContainer.setVisibility(View.VISIBLE);
        } else {
            ((DialogBuild) dialog).views.pickerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void buildDialog(DialogBuild.DialogBuilder builder) {
        super.buildDialog(builder);
        // Reset on every build so that a dismiss without a choice applies nothing.
        selectedIndex = -2;

        View v = View.inflate(builder.params.context, R.layout.view_dialog_color_picker, null);

        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        GridView gridView = (GridView) v.findViewById(R.id.gridview);
        picker = (ColorPicker) v.findViewById(R.id.picker);

        PageAdapter adapter = new PageAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are views already in the layout. The position serves as the key, and
                // isViewFromObject matches index 0 to the grid and index 1 to the picker.
                return position;
            }

            @Override
            public boolean isViewFromObject(View view, Object index) {
                return view instanceof GridView && (Integer) index == 0 ||
                        view instanceof ColorPicker && (Integer) index == 1;
            }
        };

        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        //Color of tab-icons
        TypedArray typedArray = v.getContext().obtainStyledAttributes(0, new int[]{android.R.attr.textColorPrimary});
        // Falls back to -1 if the attribute is missing.
        int mIconColor = typedArray.getColor(0, -1);
        typedArray.recycle();

        // mutate() keeps the color filter from altering other users of the same drawable.
        Drawable paletteIcon = ThemedIcons.getDrawable(getResources(), R.drawable.ic_action_palette, getContext().getTheme()).mutate();
        paletteIcon.setColorFilter(mIconColor, PorterDuff.Mode.MULTIPLY);
        Drawable tuneIcon = ThemedIcons.getDrawable(getResources(), R.drawable.ic_action_tune, getContext().getTheme()).mutate();
        tuneIcon.setColorFilter(mIconColor, PorterDuff.Mode.MULTIPLY);

        tabLayout.a(0).a(paletteIcon);
        tabLayout.a(1).a(tuneIcon);
        tabLayout.a(this);

        builder.setView(v);
        builder.setTitle((CharSequence)null);

        //DefaultColors
        int[] defaultColors = getResources().getIntArray(R.array.defaultColorsReal);
        // List order matches the grid positions that applyPreference indexes with.
        for (int defaultColor : defaultColors) {
            colors.add(defaultColor);
        }
        gridView.setAdapter(new ColorAdapter(getActivity(), colors));
        gridView.setOnItemClickListener(this);

        // The picker starts at the preference's current color.
        picker.setColor(arguments.getInt("color"));
    }

    @Override
    public void onStart() {
        super.onStart();
        //Hide tuner view
        ((DialogBuild) dialog).views.pickerContainer.setVisibility(View.GONE);
    }

    @Override
    public void applyPreference(boolean positiveResult) {
        if (positiveResult) {
            ColorPreference p = (ColorPreference) getPreference();
            //Custom color
            if (selectedIndex == -1) {
                p.setColor2(picker.getColor());
            } else {
                p.setColor2(colors.get(selectedIndex));
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog button codes: positive (-1) selects the custom picker color, and negative (-2)
        // matches the "nothing chosen" value.
        selectedIndex = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only the custom color or a grid index is applied. -2 or any other negative button code
        // leaves the preference unchanged.
        applyPreference(selectedIndex == -1 || selectedIndex >= 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        // Records the tapped index and then dismisses; onDismiss applies it.
        dismissInternal(false);
    }
}
