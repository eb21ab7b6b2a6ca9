/*
 * Handles the boot-completed broadcast. When the auto start preference is on (it defaults to
 * true), it either launches the main activity directly or, on Android 10 and later, posts an
 * ongoing notification that opens it and then tries to activate the device. Activation reads the
 * token, phone number and base URL from default shared preferences and sends a phone status
 * through StatusService. On success it may set the availability preference. onReceive stores the
 * context, preferences and logger in fields that activate and the getters depend on, so it must
 * run before them.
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
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.network.model.PhoneStatus;
import dk.dravavia.swanmobile.setting.Settings;
import dk.dravavia.swanmobile.status.StatusService;
import dk.dravavia.swanmobile.util.Misc;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_SWAN_ID;

public class BootReceiver extends BroadcastReceiver {

  private static final String TAG = BootReceiver.class.getSimpleName();
  /**
   * The gsm field is fixed to "N/A", while version and OS version are filled in by activate just
   * before the status is built.
   */
  private final PhoneStatus.Builder phoneStatusBuilder = new PhoneStatus.Builder().gsm("N/A");
  private final StatusService statusService = new StatusService();
  /**
   * Null until onReceive handles a boot broadcast; the helper methods below dereference these
   * fields.
   */
  private Context context;
  private SharedPreferences preferences;
  private Logger logger;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action, or an intent without one, is ignored, and the null check keeps equals from
    // being called on null.
    if (intent.getAction() != null &&
            intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

      this.context = context;
      preferences = PreferenceManager.getDefaultSharedPreferences(context);
      logger = new Logger(this.context);
      logger.logInfoAsync(TAG, "Bootreceiver started");

      // check auto start preference
      boolean shallAutoStart = preferences
              .getBoolean(this.context.getString(R.string.pref_auto_start), true);
      if (shallAutoStart) {
        // Below Android 10 a receiver may still start an activity from the background; from
        // Android 10 on that is restricted, so a tappable notification is used instead. Only this
        // second branch calls activate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          Intent autoStartIntent = new Intent(this.context, SwanMobileActivity.class);
          autoStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          this.context.startActivity(autoStartIntent);
        } else {
          NotificationManager manager = (NotificationManager)
              this.context.getSystemService(Context.NOTIFICATION_SERVICE);
          // Without a notification manager, neither the notification nor the activation happens.
          if (manager == null) return;
          Intent autoStartIntent = new Intent(this.context, SwanMobileActivity.class);
          // The launcher action and category, together with SINGLE_TOP and BROUGHT_TO_FRONT, make
          // a tap resume the existing task rather than stack a second copy of the activity.
          autoStartIntent.setAction(Intent.ACTION_MAIN);
          autoStartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
          autoStartIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
              Intent.FLAG_ACTIVITY_NEW_TASK |
                  Intent.FLAG_ACTIVITY_SINGLE_TOP);
          Notification notification = buildNotification(this.context, autoStartIntent);
          // The fixed id means a repeated boot replaces the earlier notification instead of adding
          // another one.
          manager.notify(NOTIFICATION_SWAN_ID, notification);
          activate();
        }
      }
    }
  }

  private Notification buildNotification(Context context, Intent destIntent) {
    // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes its
    // extras, and FLAG_IMMUTABLE stops the receiving side from altering the intent.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        0,
        destIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // On Android 8 and later the notification is only shown if a channel with this id has already
    // been created.
    return new NotificationCompat.Builder(context, "swanmobile_channel")
        .setSmallIcon(R.drawable.dravavia_started)
        .setContentTitle(context.getString(R.string.notification_start_title))
        .setContentText(context.getString(R.string.notification_start_content))
        // Make this notification ongoing so it can’t be dismissed by the user
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent)
        .build();
  }

  private void activate() {
    // No request is sent when the token or phone number is empty (both default to "" when unset)
    // or when the base URL contains 127.0.0.1.
    if (TextUtils.isEmpty(getToken()) || TextUtils.isEmpty(getPhoneNumber())
            || isUrlDefault(getBaseUrl())) {
      return;
    }
    logger.logInfoAsync(TAG, "starting activation on boot");
    // The service needs its URL, phone number and status set before activate is called, because
    // the request is built from them.
    statusService.setBaseUrl(getBaseUrl());
    statusService.setPhoneNumber(getPhoneNumber());
    phoneStatusBuilder.version(Misc.getAppVersionName(context));
    phoneStatusBuilder.osVersion(Build.VERSION.RELEASE);
    // For example, the status carries gsm "N/A", the app's version name and an OS release string
    // such as "13".
    statusService.setPhoneStatus(phoneStatusBuilder.build());
    statusService.activate(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
          // Auto activation defaults to true; the current availability value is read only so it
          // can be logged.
          boolean shallAutoActivate = preferences
              .getBoolean(context.getString(R.string.pref_auto_activation), true);
          boolean isAlreadyAvailable = preferences
              .getBoolean(context.getString(R.string.pref_availability), false);
          logger.logInfoAsync(TAG,
              "successful activation on boot with Availability set to: " + isAlreadyAvailable);
          if (shallAutoActivate) {
            // apply writes asynchronously, so the new availability is in memory at once but
            // reaches disk later.
            preferences.edit()
                .putBoolean(context.getString(R.string.pref_availability), true)
                .apply();
            logger.logInfoAsync(TAG, "set to available on boot");
          }
        } else {
          // A non-2xx response is only logged and leaves availability unchanged.
          logger.logInfoAsync(TAG, "unsuccessful activation on boot");
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        logger.logErrorAsync(TAG, "activation failure on boot", t);
      }
    });
  }

  private boolean isUrlDefault(String url) {
    if (url.contains("127.0.0.1")) {
      return true;
    } else {
      return false;
    }
  }

  private String getToken() {
    return preferences.getString(context.getString(R.string.pref_token_id), "");
  }

  private String getBaseUrl() {
    // The URL is resolved by Settings from the same preferences rather than read from a single key
    // here.
    return Settings.getBaseUrl(context, preferences);
  }

  private String getPhoneNumber() {
    return preferences.getString(context.getString(R.string.pref_own_phone), "");
  }
}
