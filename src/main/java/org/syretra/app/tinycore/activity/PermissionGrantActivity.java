/*
 * Gets the overlay (draw-over-apps) permission from the user. Callers can show a dialog or a
 * notification. The dialog's positive button starts this activity for a result, and the
 * notification starts it with a startService flag. On first creation the activity clears that
 * notification and opens the system overlay-permission screen. When that screen returns, it waits
 * 1.5 seconds, checks Settings.canDrawOverlays and sets RESULT_OK or RESULT_CANCELED. If
 * permission was granted and the flag is set, it also enables the service, then finishes without
 * animation.
 */
package org.syretra.app.tinycore.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.service.TinycoreService;


@TargetApi(23)
public final class PermissionGrantActivity extends Activity {

    /**
     * Only the positive button does anything. It starts the activity with request code 237 from
     * the hosting activity, so the result arrives in that host's onActivityResult.
     */
    public static final class GrantPermissionDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(builder.getContext().getText(R.string.notification_grant_permission_title));
            builder.setMessage(builder.getContext().getText(R.string.notification_grant_permission_text));
            builder.setPositiveButton(R.string.action_grant_permission, this);
            builder.setNegativeButton(R.string.dialog_button_cancel, this);
            // Neither back nor a touch outside the dialog dismisses it, so the user has to pick a
            // button.
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE){
                getActivity().startActivityForResult(new Intent(getContext(), PermissionGrantActivity.class), 237);
            }
        }
    }

    public static void showGrantPermissionNotification(Context context){

        // Notification channels exist from API 26. Creating a channel whose id already exists does
        // not duplicate it, so this runs on every call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("tinycore-notifications",
                    context.getString(R.string.notification_channel_notifications_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.notification_channel_notifications_description));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "tinycore-notifications");
        final Intent startIntent = new Intent(context, PermissionGrantActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Bundle startExtras = new Bundle(1);
        // The startService flag tells overlayPermissionCheck to enable the service once the
        // permission is granted.
        startExtras.putBoolean("startService", true);
        startIntent.putExtras(startExtras);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras on each call.
        PendingIntent intent = PendingIntent.getActivity(context, 1253223, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.setBigContentTitle(context.getString(R.string.notification_grant_permission_title));
        style.bigText(context.getString(R.string.notification_grant_permission_text));
        builder.setStyle(style);

        String actionTitle = context.getString(R.string.action_grant_permission);
        // The action button and a tap on the notification body fire the same PendingIntent.
        NotificationCompat.Action action = new NotificationCompat.Action(0, actionTitle, intent);
        builder.addAction(action);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(intent);

        NotificationManagerCompat notifier = NotificationManagerCompat.from(context);
        Notification notification = builder.build();

        // The notification uses id 2 with a null tag, the same pair that onCreate cancels. One that
        // asks for the side channel ("android.support.useSideChannel") is sent there instead.
        notifier.notify(null, 2, notification);
    }

    public static void showGrantPermissionDialog(FragmentManager host){
        // A dialog already registered under the tag is reused. If it is already added, the method
        // returns, so repeated calls do not stack dialogs.
        GrantPermissionDialog dialog = (GrantPermissionDialog) host.findFragmentByTag("GrantPermissionDialog");
        if(dialog != null){
            if(dialog.isAdded()){
                return;
            }
        }else{
            dialog = new GrantPermissionDialog();
        }

        dialog.show(host, "GrantPermissionDialog");
    }

    /**
     * The handler runs on the main looper, so the delayed check runs on the UI thread where
     * setResult and finish are called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable overlayPermissionCheck = new Runnable() {
        @Override
        public final void run() {
            if(Settings.canDrawOverlays(getApplicationContext())){
                setResult(RESULT_OK);

                //If the starting intent was from a notification tap we want to start Tinycore again.
                if(getIntent().getBooleanExtra("startService", false)) {
                    TinycoreService.enable(getApplicationContext());
                }
            }else{
                setResult(RESULT_CANCELED);
                Toast.makeText(PermissionGrantActivity.this, R.string.toast_grant_permission_failed, Toast.LENGTH_LONG).show();
            }

            finish();
            // Clearing the transition right after finish suppresses the exit animation, matching
            // the NO_ANIMATION launch from the notification.
            overridePendingTransition(0,0);
        }
    };

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither requestCode nor resultCode is examined. The delayed check reads the permission
        // state directly for any returning result.
        super.onActivityResult(requestCode, resultCode, data);

        //Checks the overlay permission after a short delay.
        handler.postDelayed(overlayPermissionCheck, 1500);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opening this activity removes the grant-permission notification, including the copy
        // posted through the side channel (up to API 19).
        NotificationManagerCompat.from(this).cancel(null, 2);

        // The settings screen opens only on first creation, so a recreated activity does not open
        // it again while it waits for the result.
        if(savedInstanceState == null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", getPackageName(), null)), 0xEC);
            }
            Toast.makeText(this, R.string.toast_grant_permission_instruction, Toast.LENGTH_LONG).show();
        }
    }

}
