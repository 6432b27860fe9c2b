/*
 * Builds a plain-text report line by line from Build, the DeviceInfo singleton and
 * GpuFreqReader.describe. It sets that text as the message of a dialog whose constructor asks for
 * a close button and a small font. The text is assembled on every buildDialog call, so it shows
 * the values at the time of building.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import org.syretra.app.tinycore.R;

/**
 * Lists what the readers found on this device: the platform, the CPU and memory figures and the
 * GPU files.
 */
public final class DebugInfoDialog extends MessageDialogFragment {

    public DebugInfoDialog() {
        setArguments(new MessageBuilder().setPositiveButton(R.string.dialog_button_close).setSmallFont().getArguments());
    }

    @Override
    public AlertDialog.Builder buildDialog(AlertDialog.Builder builder, Bundle arguments, Bundle savedInstanceState) {
        builder = super.buildDialog(builder, arguments, savedInstanceState);
        DeviceInfo info = DeviceInfo.getInstance();
        StringBuilder text = new StringBuilder();
        text.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("\n");
        text.append("SDK: ").append(Build.VERSION.SDK_INT).append("\n");
        text.append("CPU cores: ").append(info.cpuCount).append("\n");
        // cpuFreqRange is read only when hasCpuFreqRange is set. Its two values are joined with a
        // dash, so 300000 and 1800000 give "300000-1800000".
        text.append("CPU frequency: ").append(info.hasCpuFreqRange ? info.cpuFreqRange[0] + "-" + info.cpuFreqRange[1] : "no support").append("\n");
        text.append("CPU temperature: ").append(info.cpuTemperatureSupported ? "supported" : "no support").append("\n");
        text.append("Memory: ").append(info.totalMemory).append("\n");
        // Nothing is added around this text, so it follows directly after the memory line's
        // newline.
        text.append(GpuFreqReader.describe());
        // The StringBuilder is passed as a CharSequence.
        builder.setMessage(text);
        return builder;
    }
}
