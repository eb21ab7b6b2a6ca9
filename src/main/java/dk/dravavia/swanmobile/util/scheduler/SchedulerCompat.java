/*
 * Sets and clears exact wake-up alarms that broadcast to a given receiver class. Both methods
 * build the same PendingIntent, with the same receiver component and request code 0, so cancel
 * clears whatever scheduleRepeating set for that receiver.
 */
package dk.dravavia.swanmobile.util.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

public class SchedulerCompat extends ContextWrapper {

    private AlarmManager alarm_manager;

    public SchedulerCompat(Context base) {
        super(base);
        alarm_manager = (AlarmManager) base.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Schedule alarm with delay set in milliseconds after current time
     */
    public void scheduleRepeating(Class<?> receiver, long delay) {
        Intent intent = new Intent(getApplicationContext(), receiver);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent alarm_intent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Sets one exact alarm on the wall clock that fires even in idle mode. For example, a
        // delay of 60000 fires one minute from now. A second call for the same receiver replaces
        // the earlier alarm.
        alarm_manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarm_intent);
    }

    /**
     * Cancel all alarms to receiver
     */
    public void cancel(Class<?> receiver) {
        Intent intent = new Intent(getApplicationContext(), receiver);
        PendingIntent alarm_intent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarm_manager.cancel(alarm_intent);
    }
}
