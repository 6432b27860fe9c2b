/*
 * Preference dialog that picks a color either from a grid of preset colors or from a custom
 * ColorPicker, switched by two tabs. selectedIndex records the choice: a grid position from
 * onItemClick, or a dialog button constant from onClick, and onDismiss turns it into the saved
 * color through onDialogClosed. The presets are loaded into colors in the same order the grid
 * shows them, so a grid position indexes the list directly.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.preferences.ColorPreference;
import org.syretra.app.tinycore.view.ColorPicker;

public final class ColorPickerDialog extends PreferenceDialogFragmentCompat
        implements TabLayout.OnTabSelectedListener, AdapterView.OnItemClickListener {

    /**
     * Preset colors, refilled each time the builder is prepared.
     */
    private final List<Integer> colors = new ArrayList<>();
    /**
     * -2 until the user acts; -1 after the positive button (DialogInterface.BUTTON_POSITIVE is
     * -1), which selects the picker's custom color; 0 or more is a grid position.
     */
    private int selectedIndex;
    private ColorPicker picker;

    /**
     * The key argument lets the base class find the preference again; color seeds the custom
     * picker.
     */
    public static ColorPickerDialog newInstance(ColorPreference preference) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle(1);
        args.putString("key", preference.getKey());
        args.putInt("color", preference.color);
        dialog.setArguments(args);
        return dialog;
    }

    //Tab selection: tab 1 holds the custom color picker
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab 0 is the preset grid and tab 1 the tuner.
        if(tab.getPosition() == 1) {
            picker.setVisibility(View.VISIBLE);
        } else {
            picker.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Reset so a rebuilt dialog does not carry over an earlier choice.
        selectedIndex = -2;

        View v = View.inflate(builder.getContext(), R.layout.view_dialog_color_picker, null);

        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        GridView gridView = (GridView) v.findViewById(R.id.gridview);
        picker = (ColorPicker) v.findViewById(R.id.picker);

        // The pager holds no pages of its own: items are just Integer positions, and
        // isViewFromObject pairs the grid with 0 and the picker with 1, which lets
        // setupWithViewPager create exactly two tabs over views already in the layout.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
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
        // The theme's primary text color tints both tab icons; -1 is the fallback when the
        // attribute is absent.
        int mIconColor = typedArray.getColor(0, -1);
        typedArray.recycle();

        // mutate() gives this dialog its own drawable state so the color filter does not tint
        // other uses of the same icon.
        Drawable paletteIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_palette, getContext().getTheme()).mutate();
        paletteIcon.setColorFilter(mIconColor, PorterDuff.Mode.MULTIPLY);
        Drawable tuneIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_tune, getContext().getTheme()).mutate();
        tuneIcon.setColorFilter(mIconColor, PorterDuff.Mode.MULTIPLY);

        tabLayout.getTabAt(0).setIcon(paletteIcon);
        tabLayout.getTabAt(1).setIcon(tuneIcon);
        tabLayout.addOnTabSelectedListener(this);

        builder.setView(v);
        builder.setTitle((CharSequence)null);

        //DefaultColors
        int[] defaultColors = getResources().getIntArray(R.array.defaultColorsReal);
        // List order matches the grid positions that onDialogClosed indexes with.
        colors.clear();
        for (int defaultColor : defaultColors) {
            colors.add(defaultColor);
        }
        gridView.setAdapter(new ColorAdapter(getActivity(), colors));
        gridView.setOnItemClickListener(this);

        // Starts the picker at the preference's current color.
        picker.setColor(getArguments().getInt("color"));
    }

    @Override
    public void onStart() {
        // The picker starts hidden because the grid tab is the one selected first.
        super.onStart();
        //Hide tuner view
        picker.setVisibility(View.GONE);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Only a positive result changes the preference; -1 takes the picker's color, any other
        // value is used as an index into colors.
        if (positiveResult) {
            ColorPreference p = (ColorPreference) getPreference();
            //Custom color
            if (selectedIndex == -1) {
                p.setColor(picker.getColor());
            } else {
                p.setColor(colors.get(selectedIndex));
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is a DialogInterface button constant, negative for every button, so only the
        // positive button (-1) leads to a save; the negative button (-2) leaves the "no choice"
        // value.
        selectedIndex = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Saves when the positive button was pressed or a grid color was tapped; -2 from cancel or
        // no action saves nothing.
        onDialogClosed(selectedIndex == -1 || selectedIndex >= 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a preset stores its position and closes the dialog at once, so onDismiss saves
        // it without a confirm button.
        selectedIndex = position;
        dismiss();
    }
}
