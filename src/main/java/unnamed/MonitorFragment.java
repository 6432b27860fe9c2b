/*
 * Lists the monitors of the profile being edited in ProfileActivity and lets the user add, edit
 * and remove them. The PanelConfig list lives in the activity's profile; each change edits that
 * list directly, calls syncMonitors on the activity, then copies the list into the adapter and
 * notifies it. The floating action button adds, a tap opens the monitor editor for that position,
 * and a long press asks for confirmation, keeping the pending position in removeId across
 * recreation until the dialog's positive button removes it. Without the unlocked feature only one
 * monitor is allowed; with it, at most ten.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.activity.ProfileActivity;

public final class MonitorFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AlertDialogFragment.ButtonClickListener, ActivityAccess, ListHost {

    /**
     * Shows each monitor as a numbered title and a detail line naming its type. It keeps its own
     * copy of the list, so setMonitors must be called after the profile's list changes.
     */
    public static final class MonitorAdapter extends BaseAdapter {

        static final class ViewHolder {
            TextView titleView;
            TextView detailView;

            ViewHolder(View view){
                titleView = (TextView) view.findViewById(android.R.id.text1);
                detailView = (TextView) view.findViewById(android.R.id.text2);
            }
        }

        /**
         * Labels are loaded from resources once in the constructor so getView only concatenates.
         */
        private final CharSequence monitorLabel, cpuCoreLabel;

        private final CharSequence cpuFreqLabel;
        private final CharSequence cpuUsageLabel;

        private final CharSequence ramLabel;
        private final CharSequence batteryLabel;
        private final CharSequence cpuTempLabel;
        private final CharSequence batteryTempLabel;

        private final CharSequence gpuLoadLabel;
        private final CharSequence gpuFreqLabel;

        private final List<PanelConfig> monitors = new ArrayList<>();
        /**
         * Created lazily from the first parent's context and reused for every row.
         */
        private LayoutInflater inflater = null;

        public MonitorAdapter(Context context, List<PanelConfig> currentMonitors){
            monitorLabel = context.getString(R.string.text_monitor);
            cpuFreqLabel = context.getString(R.string.layout_profile_rb_cpufreq);
            cpuUsageLabel = context.getString(R.string.layout_profile_rb_cpuusage);
            ramLabel = context.getString(R.string.layout_profile_rb_ram);
            batteryLabel = context.getString(R.string.layout_profile_rb_battery);
            cpuTempLabel = context.getString(R.string.layout_profile_rb_cputemp);
            batteryTempLabel = context.getString(R.string.layout_profile_rb_battery_temp);
            gpuLoadLabel = context.getText(R.string.layout_profile_rb_gpu_load);
            cpuCoreLabel = context.getString(R.string.text_cpu_core);
            gpuFreqLabel = context.getString(R.string.layout_profile_rb_gpu_frequency);
            setMonitors(currentMonitors);
        }

        private PanelConfig getMonitor(int position){
            return monitors.get(position);
        }

        /**
         * Copies the entries rather than keeping the caller's list, so later edits to the
         * profile's list show only after another call.
         */
        public void setMonitors(List<PanelConfig> newMonitors){
            monitors.clear();
            monitors.addAll(newMonitors);
        }

        @Override
        public int getCount() {
            return monitors.size();
        }

        @Override
        public Object getItem(int position) {
            return getMonitor(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as its tag, set when it was first
            // inflated below.
            if(convertView != null){
                holder = (ViewHolder) convertView.getTag();
            } else {
                if(inflater == null){
                    inflater = LayoutInflater.from(parent.getContext());
                }
                convertView = inflater.inflate(R.layout.listitem_monitor, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            PanelConfig item = getMonitor(position);
            String title;
            String details;

            // Positions are 0-based, so the first row is titled with the label followed by 1.
            title = monitorLabel + " " + (position+1);

            // Type numbers: 0 RAM, 1 CPU usage, 2 CPU frequency, 3 battery, 4 CPU temperature, 5
            // battery temperature, 6 GPU load, 7 GPU frequency; any other value throws instead of
            // drawing the row.
            if (item.type == 2) {
                // showOnlyCore of 0 or more names one core, shown 1-based, e.g. 2 appears as core
                // 3; a negative value leaves the core out.
                if(item.showOnlyCore >= 0) {
                    details = "(" + cpuFreqLabel+ ", " + cpuCoreLabel + " " + (item.showOnlyCore + 1) + ")";
                } else {
                    details = "(" + cpuFreqLabel +")";
                }
            } else if (item.type == 1) {
                if(item.showOnlyCore >= 0) {
                    details = "(" + cpuUsageLabel + ", " + cpuCoreLabel + " " + (item.showOnlyCore + 1) + ")";
                } else {
                    details = "(" + cpuUsageLabel + ")";
                }
            } else if (item.type == 0) {
                details = "(" + ramLabel  + ")";
            } else if (item.type == 3) {
                details = "(" + batteryLabel + ")";
            } else if (item.type == 4) {
                details = "(" + cpuTempLabel + ")";
            } else if (item.type == 5) {
                details = "(" + batteryTempLabel + ")";
            } else if (item.type == 6) {
                details = "(" + gpuLoadLabel + ")";
            } else if (item.type == 7) {
                details = "(" + gpuFreqLabel + ")";
            } else {
                throw new IllegalArgumentException("Unknown monitor type found: " + item.type);
            }

            holder.titleView.setText(title);
            holder.detailView.setText(details);

            return convertView;
        }
    }

    /**
     * Created in onViewCreated; the click and dialog handlers use it afterwards.
     */
    public MonitorAdapter adapter;

    /**
     * Decides whether more than one monitor may be added in onClick.
     */
    private final PurchaseChecker premiumChecker = new PurchaseChecker(this);

    /**
     * Position awaiting confirmed removal, or -1 when none is pending; saved in
     * onSaveInstanceState and restored in onCreate so a dialog shown before recreation still
     * removes the right row.
     */
    private int removeId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            removeId = savedInstanceState.getInt("removeId", -1);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reads the activity's profile monitors, so ProfileActivity must have its profile set
        // before this view is created.
        adapter = new MonitorAdapter(getContext(), ((ProfileActivity) getActivity()).profile.monitors);
        setListAdapter(adapter);
        super.setListShown(true);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onButtonClick(AlertDialogFragment dialog, int button) {

        // Acts only on the positive button of the removal dialog while a position is pending.
        if("dialog-monitor-remove".equals(dialog.getTag()) && button == DialogInterface.BUTTON_POSITIVE && removeId != -1){

            Profile currentProfile = ((ProfileActivity) getActivity()).profile;
            // removeId is an int, so List.remove(int) drops by index, not by value.
            currentProfile.monitors.remove(removeId);
            ((ProfileActivity) getActivity()).syncMonitors();

            // The activity is synced first, then the adapter copies the shortened list and
            // redraws.
            adapter.setMonitors(currentProfile.monitors);
            adapter.notifyDataSetChanged();

            // Cleared so a repeated positive click removes nothing more.
            removeId = -1;
        }
    }

    @Override
    public void applyAdvancedLayout(boolean unlocked) {

    }

    @Override
    public boolean attachFab(FloatingActionButton fab) {
        // Returning true reports that this fragment takes the button; its clicks go to onClick,
        // which adds a monitor.
        fab.setOnClickListener(this);
        return true;
    }

    @Override
    public Activity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("removeId", removeId);
    }

    //Add monitor
    @Override
    public void onClick(View v) {
        Profile currentProfile = ((ProfileActivity) getActivity()).profile;
        // Without the unlock, adding is refused once one monitor exists: with 0 monitors 0+1 > 1
        // is false and the add goes ahead, with 1 it is true and the limit dialog shows.
        if(!premiumChecker.isFeatureUnlocked() && (currentProfile.monitors.size() + 1) > 1 ){
            MessageDialogFragment.MessageBuilder builder = new MessageDialogFragment.MessageBuilder()
                    .setMessageResId(R.string.dialog_monitor_limit_free)
                    .setPositiveButton(R.string.dialog_button_ok)
                    .setCancelable(false);

            DialogHelper.showDialog(getFragmentManager(), "dialog-monitor-fullversion", MessageDialogFragment.class, builder.getArguments());
        }else if(currentProfile.monitors.size() > 9){
            // Reached only when unlocked or the list is empty; 10 existing monitors (more than 9)
            // block further adds, so the cap is ten.
            MessageDialogFragment.MessageBuilder builder = new MessageDialogFragment.MessageBuilder()
                    .setMessageResId(R.string.dialog_monitor_limit)
                    .setPositiveButton(R.string.dialog_button_ok)
                    .setCancelable(false);

            DialogHelper.showDialog(getFragmentManager(), "dialog-monitor-max", MessageDialogFragment.class, builder.getArguments());
        }else{
            // The new default monitor is appended, synced to the activity and its editor opened at
            // the last index before the adapter is refreshed.
            currentProfile.monitors.add(new PanelConfig());

            ((ProfileActivity) getActivity()).syncMonitors();
            ((ProfileActivity) getActivity()).startMonitorEditor(currentProfile.monitors.size()-1);
            adapter.setMonitors(currentProfile.monitors);
            adapter.notifyDataSetChanged();
        }
    }

    //Edit monitor
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        ((ProfileActivity) getActivity()).startMonitorEditor(position);
    }


    //Remove monitor
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        // Stored before the dialog appears; the removal itself happens later in onButtonClick.
        removeId = position;

        MessageDialogFragment.MessageBuilder builder = new MessageDialogFragment.MessageBuilder()
                .setMessageResId(R.string.dialog_remove_monitor_message)
                .setPositiveButton(R.string.dialog_button_remove)
                .setNegativeButton(R.string.dialog_button_cancel)
                .setCancelable(false);

        // Shown through the child fragment manager, unlike the limit dialogs; its tag is what
        // onButtonClick checks.
        DialogHelper.showDialog(getChildFragmentManager(), "dialog-monitor-remove", MessageDialogFragment.class, builder.getArguments());

        // Returning true consumes the long press so it does not also count as a normal item click.
        return true;
    }
}
