/*
 * Shows device statistics. Values that do not change (core count, governor, frequency range, total
 * RAM, per-core rows) are filled once in onCreateView, and live values are refreshed by a timer.
 * onAttach creates the StatsUpdater and registers the shared battery receiver. onStart schedules a
 * RunnableTask built from the updater every 750 ms. StatsUpdater.run refreshes the readers and
 * posts uiUpdater to the handler, which writes the TextViews. onStop cancels the scheduled task.
 * onDetach marks the updater stopped, cancels the timer, closes three readers and unregisters the
 * receiver.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.syretra.app.tinycore.R;

public class SystemInfoFragment extends DialogHelper {
    
    /**
     * Created with the thread that constructs the fragment, so every uiUpdater post touches views
     * on that thread's looper.
     */
    private final Handler handler=new Handler();
    
    /**
     * A new instance is created in each onAttach; onStart schedules it and onDetach stops it.
     */
    private StatsUpdater updater;
    /**
     * Replaced on every onStart, then cancelled and cleared in onStop.
     */
    private RunnableTask updateTask;
    /**
     * One Timer per fragment. Once onDetach cancels it, it accepts no further schedule calls.
     */
    private Timer timer=new Timer();
    
    TextView cpuTempText;
    TextView cpuFreqText;
    TextView cpuLoadText;
    TextView ramUsedText;
    /**
     * One entry per core, created in onCreateView only when there is more than one core; otherwise
     * null.
     */
    TextView[] cpuCoreFreqTexts;
    
    private TextView gpuFreqText;
    private TextView gpuLoadText;
    
    private TextView batteryLevelText;
    private TextView batteryStateText;
    
    private TextView batteryTempText;
    private TextView batteryTechText;
    
    View[] cpuCoreRows;
    
    /**
     * Background task: the first run creates the readers, every run refreshes them, and each run
     * posts uiUpdater to apply the values on the handler's thread.
     */
    final class StatsUpdater extends TimerTask {
        CpuTemperatureReader cpuTemperatureReader;
        CpuFreqReader cpuFreqReader;
        MemoryReader memoryReader;
        GpuFreqReader gpuFreqReader;
        /**
         * Created when the updater is constructed in onAttach, unlike the other readers, which are
         * created on the first run.
         */
        final CpuUsageReader cpuUsageReader=CpuUsageReader.create();
        
        private String offlineText;
        String mhzUnit;
        
        /**
         * Set in onDetach() so that updates already queued on handler do nothing afterwards.
         */
        boolean stopped=false;
        
        /**
         * The first run creates the readers and loads the strings, then posts uiUpdater once
         * before the refresh below, so that run posts it twice.
         */
        private boolean initialized=false;
        
        @Override
        public final void run(){
            if(!initialized){
                initialized=true;
                this.cpuFreqReader=CpuFreqReader.create();
                this.memoryReader=MemoryReader.create(getActivity());
                this.cpuTemperatureReader=CpuTemperatureReader.create();
                this.gpuFreqReader=GpuFreqReader.create();
                
                this.offlineText=getString(R.string.layout_info_tv_cpu_core_offline);
                this.mhzUnit=getString(R.string.text_metric_mhz);
                handler.post(uiUpdater);
            }
            // Each reader is null-checked here and in uiUpdater, so a reader that is absent only
            // leaves its fields untouched.
            if(cpuTemperatureReader != null)cpuTemperatureReader.update();
            if(cpuUsageReader != null)cpuUsageReader.update();
            if(cpuFreqReader != null)cpuFreqReader.update();
            if(memoryReader != null)memoryReader.getAvailMem();
            if(gpuFreqReader != null){
               gpuFreqReader.updateFreq();
               gpuFreqReader.updateLoad();
            }
            
            // Only hands the refreshed values to uiUpdater; no view is touched on this thread.
            handler.post(uiUpdater);
        }
        
        /**
         * Writes every live TextView from the readers' current fields and the shared battery
         * receiver.
         */
        private final Runnable uiUpdater=new Runnable(){
            final BatteryReceiver batteryReceiver=BatteryReceiver.getInstance();
            @Override
            public final void run(){
                // Set in onDetach, so posts still queued after detach do nothing.
                if(!stopped){
                    if(gpuFreqReader != null){ //gpu frequency and load
                        // The frequency is divided by 1000 and shown with the MHz unit; for
                        // example, 450000 shows as 450.
                        gpuFreqText.setText(TextStyles.prefixNumber(mhzUnit,gpuFreqReader.curFreq/1000));
                        // GPU load is written only while this TextView is VISIBLE; a load of 0.37
                        // shows as 37 with a percent sign.
                        if(gpuLoadText.getVisibility()==View.VISIBLE){
                            gpuLoadText.setText(TextStyles.prefixNumber("%",Math.round(gpuFreqReader.load*100)));
                        }
                    }
                    if(cpuTemperatureReader != null){ //cpu temperature
                        cpuTempText.setText(TextStyles.prefixNumber(" \u00B0C",cpuTemperatureReader.temperature));
                    }
                    if(cpuUsageReader != null){ //cpu load
                        final CpuTimeSample total=cpuUsageReader.total;
                        // The total load fraction is turned into a rounded percent, so 0.256 shows
                        // 26.
                        cpuLoadText.setText(TextStyles.prefixNumber("%",Math.round(total.loadFraction*100)));
                    }
                    if(cpuFreqReader != null){ //max cpu freq
                        // The highest frequency among cores with online equal to 1; with no online
                        // core, 0 is shown.
                        int max=0; for(CpuFreqReader.CoreState core:cpuFreqReader.cores) {
                            if(core.online == 1){
                                if(core.freq>max){max=core.freq;}
                            }
                        }
                        cpuFreqText.setText(TextStyles.prefixNumber(mhzUnit,max/1000));
                    }
                    if(memoryReader != null){ //ram usage
                        ramUsedText.setText(TextStyles.prefixNumber("%",Math.round(memoryReader.getUsage()*100)));
                    }
                    if(cpuCoreFreqTexts != null){
                        // Per-core frequencies take precedence, and loads are used only when there
                        // is no frequency reader. i runs to cpuCount, so the reader arrays need at
                        // least that many entries.
                        CpuTimeSample[] utils=cpuUsageReader != null ? cpuUsageReader.coreUsage : null;
                        CpuFreqReader.CoreState[] freqs=cpuFreqReader != null ? cpuFreqReader.cores : null;
                        if(freqs != null){ for(int i=0;i<cpuCoreFreqTexts.length;i++){
                            // A core with online equal to 0 shows the offline text, and any other
                            // value shows its frequency.
                            if(freqs[i].online==0){
                                cpuCoreFreqTexts[i].setText(offlineText);
                            }else{
                                cpuCoreFreqTexts[i].setText(TextStyles.prefixNumber(mhzUnit,freqs[i].freq/1000));
                            }
                        } }else if(utils != null){ for(int i=0;i<cpuCoreFreqTexts.length;i++){
                            // A NaN load fraction marks the core as offline.
                            if(Float.isNaN(utils[i].loadFraction)){
                                cpuCoreFreqTexts[i].setText(offlineText);
                            }else{
                                cpuCoreFreqTexts[i].setText(TextStyles.prefixNumber("%",Math.round(utils[i].loadFraction*100)));
                            }
                        } }
                        
                    }
                    // batteryLevel is a fraction; 0.85 shows as 85 percent.
                    batteryLevelText.setText(TextStyles.prefixNumber("%",Math.round(batteryReceiver.batteryLevel*100)));
                    
                    final Context context=getActivity();
                    String state;
                    // A cached summary, when present, replaces the state text built from the plug
                    // type and status below.
                    if(batteryReceiver.cachedSummary != null){
                        state=batteryReceiver.cachedSummary;
                    }else{
                        // Example: AC plug while charging gives the AC text, a comma, then the
                        // charging text.
                        String plugged="";
                        // Other plug types add no plug prefix.
                        switch(batteryReceiver.plugType){
                            case BatteryManager.BATTERY_PLUGGED_AC:
                                plugged=context.getString(R.string.text_battery_plugged_ac)+", ";
                                break;
                            case BatteryManager.BATTERY_PLUGGED_USB:
                                plugged=context.getString(R.string.text_battery_plugged_usb)+", ";
                                break;
                            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                                plugged=context.getString(R.string.text_battery_plugged_wireless)+", ";
                                break;
                            default:
                                break;
                        }
                        // An unknown status shows "-". Every status other than charging and full
                        // is shown as discharging.
                        switch(batteryReceiver.status){
                            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                                state=plugged+"-";
                                break;
                            case BatteryManager.BATTERY_STATUS_CHARGING:
                                state=plugged+context.getString(R.string.text_battery_status_charging);
                                break;
                            case BatteryManager.BATTERY_STATUS_FULL:
                                state=plugged+context.getString(R.string.text_battery_status_full);
                                break;
                            default:
                                state=plugged+context.getString(R.string.text_battery_status_discharging);
                                break;
                        }
                    }
                    batteryStateText.setText(state);
                    // The battery temperature is rounded to a whole degree Celsius.
                    batteryTempText.setText(TextStyles.prefixNumber(" \u00B0C",Math.round(batteryReceiver.temperature)));
                    batteryTechText.setText(batteryReceiver.technology);
                }
            }
        };
    };
    
    @Override
    public final View onCreateView(final LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        final View root=inflater.inflate(R.layout.fragment_system_info,container,false);
        final DeviceInfo info=DeviceInfo.getInstance();
        
        // A null governor shows the kernel-not-supported text instead.
        final String governor=CpuGovernorReader.readGovernor();
        
        TextViewUtils.setTextById(root, R.id.layout_info_cpu_cores,TextStyles.formatInt(info.cpuCount));
        TextViewUtils.setTextById(root, R.id.layout_info_cpu_governor,
            governor==null?
                    getString(R.string.text_not_supported_by_kernel):
                    governor);
        
        // Index 0 holds the minimum and index 1 the maximum, each divided by 1000 for MHz; without
        // a range, both rows show the not-supported text.
        if(info.cpuFreqRange != null){
            TextViewUtils.setTextById(root, R.id.layout_info_cpu_min_freq,TextStyles.prefixNumber(getString(R.string.text_metric_mhz),info.cpuFreqRange[0]/1000));
            TextViewUtils.setTextById(root, R.id.layout_info_cpu_max_freq,TextStyles.prefixNumber(getString(R.string.text_metric_mhz),info.cpuFreqRange[1]/1000));
        }else{
            TextViewUtils.setNotSupportedText(root, R.id.layout_info_cpu_min_freq);
            TextViewUtils.setNotSupportedText(root, R.id.layout_info_cpu_max_freq);
        }
        
        // totalMemory is divided by 1024 twice to get MB; 2147483648 shows 2048.
        TextViewUtils.setTextById(root, R.id.layout_info_ram_available,TextStyles.prefixNumber(getString(R.string.text_metric_megabyte),(int)(info.totalMemory/1024/1024)));
        
        batteryLevelText=(TextView)root.findViewById(R.id.layout_info_battery_level);
        batteryStateText=(TextView)root.findViewById(R.id.layout_info_battery_state);
        batteryTempText=(TextView)root.findViewById(R.id.layout_info_battery_temperature);
        batteryTechText=(TextView)root.findViewById(R.id.layout_info_battery_tech);
        
        gpuFreqText=(TextView)root.findViewById(R.id.layout_info_gpu_current_freq);
        gpuLoadText=(TextView)root.findViewById(R.id.layout_info_gpu_load);
        
        ramUsedText=(TextView)root.findViewById(R.id.layout_info_ram_used);
        cpuFreqText=(TextView)root.findViewById(R.id.layout_info_cpu_current_freq);
        cpuLoadText=(TextView)root.findViewById(R.id.layout_info_cpu_load);
        cpuTempText=(TextView)root.findViewById(R.id.layout_info_cpu_temperature);
        
        // Without GPU support the whole card is hidden. With support, the load row stays visible
        // only when gpuType is 3.
        if(info.gpuSupported){
            if(info.gpuType!=3){
                root.findViewById(R.id.rowGpuLoad).setVisibility(View.GONE);
            }
        }else{
            root.findViewById(R.id.gpuCard).setVisibility(View.GONE);
        }
        
        // Core rows are added only when info.cpuCount is above 1. Otherwise cpuCoreFreqTexts stays
        // null, which uiUpdater checks for.
        if(info.cpuCount<=1){return root;}
        final int cores=info.cpuCount;
        
        final TableLayout table=(TableLayout)root.findViewById(R.id.layout_info_cpu_table);
        final String titleFormat=getString(R.string.layout_info_tv_cpu_core);
        
        // Both arrays get one entry per core, and uiUpdater writes to them by core index.
        cpuCoreFreqTexts=new TextView[cores];
        cpuCoreRows=new View[cores];
        for(int i=0;i<cores;i++){
            // The row is inflated without attaching, so table layout params apply, then added
            // explicitly.
            cpuCoreRows[i]=inflater.inflate(R.layout.view_system_info_core_row,table,false);
            
            TextView title=(TextView)cpuCoreRows[i].findViewById(R.id.layout_info_title);
            cpuCoreFreqTexts[i]=(TextView)cpuCoreRows[i].findViewById(R.id.layout_info_variable);
            // Titles are numbered from 1: core index 0 is shown as 1.
            title.setText(String.format(titleFormat,TextStyles.formatInt(i+1)));
                
            table.addView(cpuCoreRows[i]);
        }
        
        return root;
    }
    
    /**
     * A delay of 0 makes the first run happen immediately, followed by a run every 750 ms. The
     * same updater is reused, so its readers are created only once.
     */
    @Override
    public final void onStart(){
        super.onStart();
        timer.schedule(updateTask=new RunnableTask(updater),0,750);
    }
    
    @Override
    public final void onStop(){
        super.onStop();
        // Only stops further runs; the updater and its readers stay open until onDetach().
        updateTask.cancel();
        // Cleared so that the next onStart installs a fresh task.
        updateTask=null;
    }
    
    /**
     * This screen has no views that depend on the unlock state.
     */
    @Override
    public final void applyAdvancedLayout(final boolean unlocked){}
    
    @Override
    public final void onDetach() {
        super.onDetach();
        // stopped is set before anything is closed, so queued uiUpdater posts do nothing once
        // teardown starts.
        updater.stopped=true;
        timer.cancel();
        FileUtils.closeQuietly(updater.cpuFreqReader);
        FileUtils.closeQuietly(updater.cpuUsageReader);
        FileUtils.closeQuietly(updater.cpuTemperatureReader);
        
        final BatteryReceiver batteryReceiver=BatteryReceiver.getInstance();
        // Pairs with the registration in onAttach(Context); unregistering a receiver that isn't
        // registered throws.
        getActivity().unregisterReceiver(batteryReceiver);
    }
    
    @Override
    public final void onAttach(Context context){
        super.onAttach(context);
        
        // A fresh updater per attach, with initialized false, so it creates its readers again on
        // the first run.
        updater=new StatsUpdater();
        
        final BatteryReceiver batteryReceiver=BatteryReceiver.getInstance();
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the last battery state as soon as
        // it is registered.
        getActivity().registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
}
