/*
 * Reacts to the device finishing boot by launching the main activity when the auto-start
 * preference allows it. Before Android 10 the activity is started directly; on newer versions a
 * notification is posted instead, and tapping it opens the activity.
 */
package dk.dravavia.swanmobile.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;

public class BootReveiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast other than boot-completed, or one with no action, is ignored.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            // Start Main Activity if autostart is turned on
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The default of true means auto-start is on when the user has never set the
            // preference.
            if (prefs.getBoolean(context.getString(R.string.pref_auto_start), true)) {
                // Before Android 10 start directly, otherwise post a notification
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent mainIntent = new Intent(context, SwanMobileActivity.class);
                    // A receiver's context is not an activity, so starting one from here needs a
                    // new task.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainIntent);
                } else {
                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // With no notification service available, nothing is posted.
                    if (notificationManager == null) {
                        return;
                    }
                    final Intent startIntent = new Intent(context, SwanMobileActivity.class);
                    startIntent.setAction(Intent.ACTION_MAIN);
                    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // These flags bring an existing task to the front and reuse the activity if it
                    // is already on top.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                    // A fixed id means a later post replaces this notification rather than adding
                    // a second one.
                    notificationManager.notify(1464, buildNotification(context, startIntent));
                }
            }
        }
    }


    private Notification buildNotification(Context context, Intent startIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes
        // its extras.
        PendingIntent startPendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context, "swanmobile")
                .setSmallIcon(R.drawable.dravavia_started)
                .setContentTitle(context.getString(R.string.notification_start_title))
                .setContentText(context.getString(R.string.notification_start_content))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(startPendingIntent)
                .build();
    }
}
