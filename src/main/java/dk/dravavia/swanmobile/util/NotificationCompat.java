/*
 * Context wrapper that registers the app's notification channels when constructed, on Android 8.0
 * and later. The channels are a quiet connectivity channel and an information channel with the
 * default sound. The rest are acknowledge, technical, alarm, dementia, emergency, high alarm,
 * heart attack and no-sound channels, and each is given a sound from the app's package with alarm
 * usage. The public constants hold notification ids and the channel ids that notifications must
 * name to appear in these channels.
 */
package dk.dravavia.swanmobile.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import dk.dravavia.swanmobile.R;

public class NotificationCompat extends ContextWrapper {

    /**
     * Fixed notification ids; posting again with one of these ids replaces the notification
     * already shown under it.
     */
    public static final int NOTIFICATION_CONNECTIVITY_ID = 1463;
    public static final int NOTIFICATION_ALARM_ID = 1464;
    public static final int NOTIFICATION_SWAN_ID = 1465;

    /**
     * Channel ids identify each channel on the device. Renaming one creates a separate channel and
     * leaves the old one in the system settings.
     */
    public static final String CONNECTIVITY_STATE_CHANNEL = "connectivity";
    public static final String SWAN_CHANNEL = "swanmobile_channel";
    public static final String ALARM_CHANNEL = "alarm_channel";
    public static final String TECHNICAL_CHANNEL = "technical_channel";
    public static final String ACKNOWLEDGE_CHANNEL = "acknowledge_channel";
    public static final String ALARM_CHANNEL_NO_SOUND = "alarm_no_sound_channel";
    public static final String DEMENTIA_CHANNEL = "dementia_channel";
    public static final String HEART_ATTACK_CHANNEL = "heart_attack_channel";
    public static final String EMERGENCY_CHANNEL = "emergency_channel";
    public static final String HIGH_ALARM_CHANNEL = "high_alarm_channel";

    /**
     * Channels are registered on every construction. Registering an existing id again keeps the
     * importance and sound it was first created with, so changing those settings here does not
     * reach devices that already have the channel.
     */
    public NotificationCompat(Context base) {
        super(base);
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        //Only necessary on Android 8.0 and higher:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            return; //Should not happen, play it safe.
        }

        //Noticiation connectivity channel:
        //---------------------------------
        NotificationChannel connectivityChannel = new NotificationChannel(
            CONNECTIVITY_STATE_CHANNEL,
            getString(R.string.connectivity_channel), NotificationManager.IMPORTANCE_LOW);
        // Low importance with no badge, vibration or lights keeps the connection-state
        // notification quiet; public visibility shows its full content on the lock screen.
        connectivityChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        connectivityChannel.setShowBadge(false);
        connectivityChannel.enableVibration(false);
        connectivityChannel.enableLights(false);

        notificationManager.createNotificationChannel(connectivityChannel);

        //Noticiation information channel:
        //--------------------------------------
        NotificationChannel swanChannel = new NotificationChannel(
            SWAN_CHANNEL,
            getString(R.string.information_channel), NotificationManager.IMPORTANCE_HIGH);
        // High importance lets these notifications pop up on screen. There is no setSound call, so
        // the channel keeps the default notification sound, together with vibration and a red
        // light.
        swanChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        swanChannel.setShowBadge(false);
        swanChannel.enableVibration(true);
        swanChannel.enableLights(true);
        swanChannel.setLightColor(Color.RED);

        notificationManager.createNotificationChannel(swanChannel);

        //Acknowledge channel:
        //--------------------------------------
        Uri ackSound = Uri.parse("android.resource://" + getPackageName() + "/2131689473");
        // Default importance plays a sound without popping up on screen. The custom sound comes
        // from an android.resource URI built from the package name and a fixed number.
        NotificationChannel ackChannel = new NotificationChannel(
            ACKNOWLEDGE_CHANNEL,
            getString(R.string.acknowledge_channel), NotificationManager.IMPORTANCE_DEFAULT);
        ackChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ackChannel.setShowBadge(false);
        ackChannel.enableVibration(true);
        ackChannel.enableLights(true);
        ackChannel.setLightColor(Color.RED);
        // Alarm usage makes the system treat the sound as an alarm, so its volume follows the
        // alarm stream rather than the notification stream.
        ackChannel.setSound(ackSound, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());

        notificationManager.createNotificationChannel(ackChannel);

        //Technical alarm reception channel:
        //--------------------------------------
        Uri technicalSound = Uri.parse("android.resource://" + getPackageName() + "/2131689485");
        // Same as the acknowledge channel but without vibration, so technical alarms only sound
        // and light up.
        NotificationChannel technicalChannel = new NotificationChannel(
            TECHNICAL_CHANNEL,
            getString(R.string.technical_channel), NotificationManager.IMPORTANCE_DEFAULT);
        technicalChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        technicalChannel.setShowBadge(false);
        technicalChannel.enableVibration(false);
        technicalChannel.enableLights(true);
        technicalChannel.setLightColor(Color.RED);
        technicalChannel.setSound(technicalSound, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());

        notificationManager.createNotificationChannel(technicalChannel);

        //Alarm reception channel:
        //--------------------------------------
        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/2131689474");
        // High importance with sound, vibration and a red light. The dementia, emergency, high
        // alarm and heart attack channels below repeat this setup and differ only in id, name and
        // sound URI.
        NotificationChannel alarmChannel = new NotificationChannel(
            ALARM_CHANNEL,
            getString(R.string.alarm_channel), NotificationManager.IMPORTANCE_HIGH);
        alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alarmChannel.setShowBadge(false);
        alarmChannel.enableVibration(true);
        alarmChannel.enableLights(true);
        alarmChannel.setLightColor(Color.RED);
        alarmChannel.setSound(alarmSound, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());

        notificationManager.createNotificationChannel(alarmChannel);

        //Dementia alarm reception channel:
        //--------------------------------------
        Uri dementiaSound = Uri.parse("android.resource://" + getPackageName() + "/2131689476");
        // Separate channel ids let the user tune or mute each alarm type on its own in the system
        // settings.
        NotificationChannel dementiaChannel = new NotificationChannel(
            DEMENTIA_CHANNEL,
            getString(R.string.dementia_channel), NotificationManager.IMPORTANCE_HIGH);
        dementiaChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        dementiaChannel.setShowBadge(false);
        dementiaChannel.enableVibration(true);
        dementiaChannel.enableLights(true);
        dementiaChannel.setLightColor(Color.RED);
        dementiaChannel.setSound(dementiaSound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());

        notificationManager.createNotificationChannel(dementiaChannel);

        //Emergency alarm reception channel:
        //--------------------------------------
        Uri emergencySound = Uri.parse("android.resource://" + getPackageName() + "/2131689478");
        // Emergency alarms get the alarm channel settings with their own sound URI and name.
        NotificationChannel emergencyChannel = new NotificationChannel(
            EMERGENCY_CHANNEL,
            getString(R.string.emergency_channel), NotificationManager.IMPORTANCE_HIGH);
        emergencyChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        emergencyChannel.setShowBadge(false);
        emergencyChannel.enableVibration(true);
        emergencyChannel.enableLights(true);
        emergencyChannel.setLightColor(Color.RED);
        emergencyChannel.setSound(emergencySound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());

        notificationManager.createNotificationChannel(emergencyChannel);

        //High alarm reception channel:
        //--------------------------------------
        Uri highAlarmSound = Uri.parse("android.resource://" + getPackageName() + "/2131689480");
        // High alarms get the alarm channel settings with their own sound URI and name.
        NotificationChannel highAlarmChannel = new NotificationChannel(
            HIGH_ALARM_CHANNEL,
            getString(R.string.high_alarm_channel), NotificationManager.IMPORTANCE_HIGH);
        highAlarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        highAlarmChannel.setShowBadge(false);
        highAlarmChannel.enableVibration(true);
        highAlarmChannel.enableLights(true);
        highAlarmChannel.setLightColor(Color.RED);
        highAlarmChannel.setSound(highAlarmSound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());

        notificationManager.createNotificationChannel(highAlarmChannel);

        //Heart attack alarm reception channel:
        //--------------------------------------
        Uri heartAttackSound = Uri.parse("android.resource://" + getPackageName() + "/2131689479");
        // Heart attack alarms get the alarm channel settings with their own sound URI and name.
        NotificationChannel heartAttackChannel = new NotificationChannel(
            HEART_ATTACK_CHANNEL,
            getString(R.string.heart_attack_channel), NotificationManager.IMPORTANCE_HIGH);
        heartAttackChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        heartAttackChannel.setShowBadge(false);
        heartAttackChannel.enableVibration(true);
        heartAttackChannel.enableLights(true);
        heartAttackChannel.setLightColor(Color.RED);
        heartAttackChannel.setSound(heartAttackSound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());

        notificationManager.createNotificationChannel(heartAttackChannel);

        //No sound channel:
        //--------------------------------------
        Uri noSound = Uri.parse("android.resource://" + getPackageName() + "/2131689484");
        // Uses the same high-importance settings as the alarm channels, under the silent channel
        // name string and with its own sound URI.
        NotificationChannel noSoundChannel = new NotificationChannel(
            ALARM_CHANNEL_NO_SOUND,
            getString(R.string.silent_channel), NotificationManager.IMPORTANCE_HIGH);
        noSoundChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        noSoundChannel.setShowBadge(false);
        noSoundChannel.enableVibration(true);
        noSoundChannel.enableLights(true);
        noSoundChannel.setLightColor(Color.RED);
        noSoundChannel.setSound(noSound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());

        // On Android 8.0 and later, notifications posted to a channel id that was never created
        // are not shown, so each channel id constant above needs its block in this method.
        notificationManager.createNotificationChannel(noSoundChannel);
    }
}
