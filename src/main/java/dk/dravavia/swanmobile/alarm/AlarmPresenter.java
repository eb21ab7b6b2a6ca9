/*
 * Drives one alarm screen: display stores the alarm and pushes its fields to the view, accept and
 * reject post a response through a Retrofit service and save the resulting state to the alarm
 * history, and one background thread runs the expiry timer, the mute timer and the volume ramp.
 * The view can detach at any time, so each view call checks or snapshots it first. setLogger must
 * come before display, buildAlarmService and setPhoneNumber before accept or reject, and display
 * before the other methods that read the stored alarm; release cancels the timers and ends the
 * thread.
 */
package dk.dravavia.swanmobile.alarm;

import android.content.Context;
import android.text.TextUtils;

import dk.dravavia.swanmobile.core.Presenter;
import dk.dravavia.swanmobile.database.alarm.AlarmDatabase;
import dk.dravavia.swanmobile.database.history.AlarmHistoryDatabase;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.network.AlarmService;
import dk.dravavia.swanmobile.network.BasicAuthOkHttpClient;
import dk.dravavia.swanmobile.network.model.Response;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Alarm activity presenter.
 */

public class AlarmPresenter implements Presenter<AlarmView> {
  public static final String ACCEPT = "Accept";
  private static final String REJECT = "Reject";
  private static final String TAG = AlarmPresenter.class.getSimpleName();

  /**
   * One thread runs the scheduled tasks in turn, so the timeout, mute and volume tasks never
   * overlap, and the ramp's updates to currentVolume happen on it.
   */
  private final ScheduledExecutorService scheduledBackgroundExecutor =
      Executors.newSingleThreadScheduledExecutor();
  /**
   * Retrofit runs accept/reject callbacks on OkHttp's own background thread, not the Android main
   * thread, so the view methods called from them are reached off the main thread, and no thread is
   * kept per presenter.
   */
  private final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
      .client(BasicAuthOkHttpClient.create())
      .callbackExecutor(Runnable::run)
      .addConverterFactory(GsonConverterFactory.create());
  private AlarmView view;
  private AlarmService alarmService;
  /**
   * Ramp position on a 0 to 99 scale, turned into a 0.0 to 1.0 volume by the logarithmic curve in
   * setupVolumeIncrease.
   */
  private float currentVolume;
  /**
   * Sent as the first argument of each response request; while it is null or empty, accept and
   * reject do nothing.
   */
  private String phoneNumber;
  private Alarm alarm;
  private AlarmDatabase alarmDatabase;
  private ScheduledFuture<?> scheduledTimeout;
  private ScheduledFuture<?> scheduledSoundTimeout;
  private ScheduledFuture<?> volumeTask;
  private Logger logger;

  @Override
  public void onViewAttached(AlarmView view) {
    this.view = view;
  }

  @Override
  public void onViewDetached() {
    view = null;
  }

  public void displayPendingAlarmHeader() {
    // The pending header shows only when the database holds more than one alarm; with no database
    // yet the count is taken as 0, so nothing is shown.
    int alarmCount = alarmDatabase != null ? alarmDatabase.alarmCount() : 0;
    if (alarmCount > 1 && view != null) {
      view.displayHeader(State.PENDING);
    }
  }

  public void setupAlarmDatabase() {
    if (view == null) {
      return;
    }

    // The view must be an Android Context; the application context is passed so the database does
    // not hold on to the view itself.
    alarmDatabase = new AlarmDatabase(((Context) view).getApplicationContext());
    alarmDatabase.attachListener(this::displayPendingAlarmHeader);
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Cancelling interrupts running tasks, and the executor's thread ends. Detaching stops database
   * changes from calling back into this presenter.
   */
  public void release() {
    if (scheduledTimeout != null && !scheduledTimeout.isDone()) {
      scheduledTimeout.cancel(true);
    }

    if (scheduledSoundTimeout != null && !scheduledSoundTimeout.isDone()) {
      scheduledSoundTimeout.cancel(true);
    }

    if (volumeTask != null && !volumeTask.isDone()) {
      volumeTask.cancel(true);
    }
    // After shutdownNow the executor rejects new work, so scheduleTimeout or setupVolumeIncrease
    // on a released presenter throws RejectedExecutionException.
    scheduledBackgroundExecutor.shutdownNow();

    if (alarmDatabase != null) {
      alarmDatabase.detachListener();
      alarmDatabase = null;
    }
  }

  public void display(Alarm alarm) {
    // The alarm is stored first because every setter below reads it; logger must already be set
    // for the log call at the end.
    this.alarm = alarm;

    setType();
    setName();
    setAddress();
    setPhoneNumber();
    setDate();
    setInformation();
    setupActionViews();
    displayPendingAlarmHeader();

    logger.logInfoAsync(TAG, "displaying alarm: " + alarm.getAlarmId());
  }

  private void setInformation() {
    if (view != null) {
      view.displayInformation(alarm.getInfo());
    }
  }

  public void setType() {
    if (view != null) {
      view.displayType(alarm.getType());
    }
  }

  public void setName() {
    if (view != null) {
      view.displayName(alarm.getName());
    }
  }

  public void setAddress() {
    if (view != null) {
      view.displayAddress(alarm.getAddress());
    }
  }

  public void setPhoneNumber() {
    if (view != null) {
      view.displayPhone(alarm.getTelephone());
    }
  }

  public void setDate() {
    if (view != null) {
      view.displayDate(alarm.getFormattedReceivedTime());
    }
  }

  private void setupActionViews() {
    // The listed types get the single response layout (false); every other type, such as
    // ASSISTANCE, EMERGENCY, DEMENTIA, PATIENT or PRESENCE, gets the multi response layout.
    switch (alarm.getType()) {
      case AUTO_ACK:
      case ACKNOWLEDGEMENT:
      case INFO_TECHNICAL:
      case BATTERY:
      case ASSAULT:
      case FIRE:
      case HEART_ATTACK:
        if (view != null) {
          view.setMultiResponseView(false);
        }
        break;
      default:
        if (view != null) {
          view.setMultiResponseView(true);
        }
        break;
    }
  }

  public void accept() {
    // TextUtils.isEmpty is true for both null and an empty string, so no request is sent until
    // setPhoneNumber supplies a number.
    if (TextUtils.isEmpty(phoneNumber)) {
      return;
    }

    logger.logInfoAsync(TAG, String.format(Locale.ENGLISH, "accept alarm: %1$d for number: %2$s",
        alarm.getAlarmId(), phoneNumber));

    Response response = new Response(alarm.getAlarmId(), ACCEPT);
    Call<ResponseBody> call = alarmService.response(phoneNumber, response);

    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
        // Read once: onViewDetached may clear the field on the main thread meanwhile.
        AlarmView view = AlarmPresenter.this.view;
        // Only a 2xx status counts as success; any other status shows a server error and leaves
        // the stored state untouched.
        if (response.isSuccessful()) {
          if (view != null) {
            view.accepted(alarm);
          }

          // Accepting an ACKNOWLEDGEMENT alarm stores it as EXPIRED, every other type as ACCEPTED;
          // persist saves nothing if the view has detached by now.
          persist(new Alarm.Builder()
              .from(alarm)
              .setState(alarm.getType() != Type.ACKNOWLEDGEMENT ?
                  State.ACCEPTED : State.EXPIRED)
              .build());

          logger.logInfoAsync(TAG, "successful alarm accept");
        } else {
          if (view != null) {
            view.displayServerError();
          }

          logger.logInfoAsync(TAG, "unsuccessful alarm accept");
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable throwable) {
        AlarmView view = AlarmPresenter.this.view;
        if (view != null) {
          view.displayNetworkError();
        }

        logger.logErrorAsync(TAG, "accept alarm error: " + throwable.getMessage());
      }
    });
  }

  public void reject() {
    if (TextUtils.isEmpty(phoneNumber)) {
      return;
    }

    logger.logInfoAsync(TAG, String.format(Locale.ENGLISH, "reeject alarm: %1$d for number: %2$s",
        alarm.getAlarmId(), phoneNumber));

    Response response = new Response(alarm.getAlarmId(), REJECT);
    Call<ResponseBody> call = alarmService.response(phoneNumber, response);

    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
        AlarmView view = AlarmPresenter.this.view;
        if (response.isSuccessful()) {
          if (view != null) {
            view.rejected(alarm);
          }

          persist(new Alarm.Builder()
              .from(alarm)
              .setState(State.REJECTED)
              .build());

          logger.logInfoAsync(TAG, "successfull alarm reject");
        } else {
          if (view != null) {
            view.displayServerError();
          }

          logger.logInfoAsync(TAG, "unsuccessfull alarm reject");
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable throwable) {
        AlarmView view = AlarmPresenter.this.view;
        if (view != null) {
          view.displayNetworkError();
        }

        logger.logErrorAsync(TAG, "reject alarm error: " + throwable.getMessage());
      }
    });
  }

  private void persist(final Alarm alarm) {
    // The view doubles as the Context for the history database, so with no view attached the state
    // change is dropped.
    AlarmView view = this.view;
    if (view == null) {
      return;
    }

    final AlarmHistoryDatabase alarmHistoryDatabase = new
        AlarmHistoryDatabase(((Context) view).getApplicationContext());
    alarmHistoryDatabase.createDefaultExecutor();
    alarmHistoryDatabase.saveAsync(alarm);
  }

  public void buildAlarmService(String baseUrl) {
    // Sets the base URL on the shared builder and rebuilds the service; a later call replaces the
    // service used by accept and reject.
    retrofitBuilder.baseUrl(baseUrl);
    alarmService = retrofitBuilder.build().create(AlarmService.class);
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public void scheduleTimeout() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    if (scheduledTimeout != null && !scheduledTimeout.isDone()) {
      scheduledTimeout.cancel(true);
    }

    // Milliseconds until the alarm's timeout instant, e.g. a timeout 60000 ms from now gives
    // 60000; if the instant has passed the delay is negative and the executor runs the expiry task
    // at once.
    long delay = alarm.getTimeoutDateTimeMillis() - System.currentTimeMillis();
    scheduledTimeout = scheduledBackgroundExecutor.schedule(() -> {
      AlarmView view = this.view;
      persist(new Alarm.Builder()
          .from(alarm)
          .setState(State.EXPIRED)
          .build());

      if (view != null) {
        view.expired(alarm);
      }
    }, delay, TimeUnit.MILLISECONDS);

    logger.logInfoAsync(TAG, "Scheduled alarm timeout: "
        + formatter.format(alarm.getTimeoutDateTimeMillis()));

    // Treated as a delay from now, not an instant, and scheduled only if it falls before expiry:
    // with delay 60000, a sound timeout of 30000 mutes at 30 s, while 90000 or 0 schedules no
    // mute.
    long alarmSoundTimeout = alarm.getAlarmSoundTimeoutMillis();
    if (alarmSoundTimeout > 0 && alarmSoundTimeout < delay) {
      if (scheduledSoundTimeout != null && !scheduledSoundTimeout.isDone()) {
        scheduledSoundTimeout.cancel(true);
      }

      scheduledSoundTimeout = scheduledBackgroundExecutor.schedule(() -> {
        AlarmView view = this.view;
        if (view != null) {
          view.mute();
        }
      }, alarmSoundTimeout, TimeUnit.MILLISECONDS);
    }
  }

  public void processAck(Alarm alarm) {
    if (this.alarm.getAlarmId() == alarm.getAlarmId()) {
      if (view != null) {
        view.acknowledged(this.alarm);
      }
    }
  }

  public void onNew(Alarm latestAlarm) {
    // Type values rank alarms: a strictly higher value dismisses this screen, anything else only
    // refreshes the pending header. Showing ASSISTANCE (40), a new FIRE (51) dismisses, a new
    // BATTERY (12) or another ASSISTANCE does not.
    if (alarm.getType().getValue() < latestAlarm.getType().getValue()) {
      if (view != null) {
        view.dismiss();
      }
    } else {
      displayPendingAlarmHeader();
    }
  }

  public void setupVolume(float volume) {
    if (view != null) {
      // Converts a 0 to 100 setting to the view's 0.0 to 1.0 scale, e.g. 50 becomes 0.5.
      view.increaseVolume(volume / 100.f);
    }
  }

  public void setupVolumeIncrease(float volumeStart, int volumeStep) {
    // Each tick adds a tenth of volumeStart, e.g. 20 gives 2 per tick; the first tick runs at once
    // and each next one volumeStep ms after the previous ends, and a volumeStep of 0 or less makes
    // scheduleWithFixedDelay throw.
    float volume = volumeStart / 10.0f;
    currentVolume = 0.0f;

    volumeTask = scheduledBackgroundExecutor.scheduleWithFixedDelay(() -> {
      currentVolume += volume;
      AlarmView view = this.view;

      // Clamping at 99 keeps the logarithm's argument at 1 or more, so the output tops out at
      // exactly 1.0.
      if (currentVolume >= 100) {
        currentVolume = 99.0f;
      }

      if (view != null) {
        // Maps the ramp through 1 - ln(100 - v) / ln(100): v = 2 gives about 0.004, v = 90 gives
        // 0.5 and v = 99 gives 1.0, so loudness stays low and climbs steeply near the end.
        view.increaseVolume((float) (1 - Math.log(100 - currentVolume) / Math.log(100)));
      }
    }, 0, volumeStep, TimeUnit.MILLISECONDS);
  }

  public void dismissVolumeTask() {
    if (volumeTask != null) {
      volumeTask.cancel(true);
    }
  }

  public void startCall() {
    // A call is offered only for a valid telephone and never for an ACKNOWLEDGEMENT alarm.
    if (!alarm.isTelephoneValid() || alarm.getType() == Type.ACKNOWLEDGEMENT) {
      return;
    }

    if (view != null) {
      view.enableCall(alarm.getTelephone());
    }
  }
}
