/*
 * Links a SwanMobileView to the server registration API and tracks whether the API bridge
 * connection is up. Callers set the logger, token id and phone number and call buildClientService
 * before registerDevice. registerDevice sends nothing unless the token and number are present, the
 * device is not yet registered and the base URL lacks 127.0.0.1. Registration updates a static
 * volatile flag that is shared with App and with any other instance, and then drives the view.
 * updateQosData combines network, keep-alive and registration state and tells the view only when
 * that combined status flips.
 */
package dk.dravavia.swanmobile.application;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import dk.dravavia.swanmobile.core.Presenter;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.network.BasicAuthOkHttpClient;
import dk.dravavia.swanmobile.network.ClientService;
import dk.dravavia.swanmobile.network.model.Registration;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.service.QoSKeepAliveStatus;

import java.util.Locale;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SwanMobilePresenter implements Presenter<SwanMobileView> {

  private static final String TAG = SwanMobilePresenter.class.getSimpleName();
  /**
   * Static and volatile so that the callback thread and the main thread both see the latest value.
   */
  private static volatile boolean hasApiBridgeRegistered = false;
  /**
   * Callbacks run on one background thread rather than the main thread, so view methods are called
   * from that thread. Reusing the builder lets each buildClientService call replace the base URL.
   */
  private final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
          .client(BasicAuthOkHttpClient.create())
          .callbackExecutor(Executors.newSingleThreadExecutor())
          .addConverterFactory(GsonConverterFactory.create());
  private SwanMobileView view;
  private Logger logger;
  /**
   * Starts true, so registerDevice does nothing until buildClientService has been given a URL
   * without 127.0.0.1. That also guarantees clientService is built before it is used.
   */
  private boolean isUrlDefault = true;
  private ClientService clientService;
  private String tokenId;
  private String phoneNumber;
  /**
   * Both start false, so the first update that evaluates to true counts as a change.
   */
  private boolean apiBridgeConnectionStatus = false;
  private boolean pastApiBridgeConnectionStatus = false;

  @Override
  public void onViewAttached(SwanMobileView view) {
    this.view = view;
  }

  @Override
  public void onViewDetached() {
    view = null;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public void reRegisterDevice() {
    // Clearing the flag lets registerDevice pass its guard, and the view persists the false value
    // first.
    hasApiBridgeRegistered = false;
    if (view != null) view.setApiBridgeRegisteredPref(hasApiBridgeRegistered);
    registerDevice();
  }

  public void registerDevice() {
    if (TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(phoneNumber) || hasApiBridgeRegistered || isUrlDefault) {
      return;
    }
    logger.logInfoAsync(TAG,
        String.format(Locale.ENGLISH, "registering device: %1$s %2$s", tokenId, phoneNumber));
    Registration registration = new Registration(tokenId);
    // enqueue returns at once, and the outcome arrives on the callback executor thread.
    Call<ResponseBody> call = clientService.register(phoneNumber, registration);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(@NonNull Call<ResponseBody> call,
                             @NonNull Response<ResponseBody> response) {
        // Read into a local: onViewDetached may clear the field on the main thread meanwhile.
        SwanMobileView view = SwanMobilePresenter.this.view;
        if (response.isSuccessful()) {
          hasApiBridgeRegistered = true;
          if (view != null) {
            view.setApiBridgeRegisteredPref(hasApiBridgeRegistered);
            // The registered flag is stored before shallActivate runs, so activation sees the
            // device as registered.
            view.shallActivate();
            // Read again because onViewDetached may clear the view while shallActivate runs.
            view = SwanMobilePresenter.this.view;
            if (view != null) {
              view.displayRegisterApiSuccess();
            }
          }
          logger.logInfoAsync(TAG, "successfull registration");
        } else {
          // An HTTP error status shows a server error, while onFailure (no response at all) shows
          // a network error.
          if (view != null) view.displayServerError();
          logger.logInfoAsync(TAG, "unsuccessfull registration");
        }
      }

      @Override
      public void onFailure(@NonNull Call<ResponseBody> call,
                            @NonNull Throwable t) {
        final SwanMobileView view = SwanMobilePresenter.this.view;
        if (view != null) view.displayNetworkError();
        logger.logErrorAsync(TAG, "device registration error: " + t.getMessage());
      }
    });
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public void setTokenId(String tokenId) {
    this.tokenId = tokenId;
  }

  public static boolean getHasApiBridgeRegistered() {
    return hasApiBridgeRegistered;
  }

  public static void setHasApiBridgeRegistered(boolean registered) {
    hasApiBridgeRegistered = registered;
  }

  public void buildClientService(String baseUrl) {
    // Retrofit rejects a base URL that does not end in "/" or cannot be parsed, throwing before
    // clientService or isUrlDefault are changed.
    retrofitBuilder.baseUrl(baseUrl);
    Retrofit retrofit = retrofitBuilder.build();
    clientService = retrofit.create(ClientService.class);
    if (baseUrl.contains("127.0.0.1")) {
      isUrlDefault = true;
    } else {
      isUrlDefault = false;
    }
  }

  public void updateQosData(QoSData qosData) {
    pastApiBridgeConnectionStatus = apiBridgeConnectionStatus;
    // For example, network up, keep-alive running and registered give true; if keep-alive then
    // stops, the next update gives false, which differs from the past value, so the view is told
    // false.
    apiBridgeConnectionStatus = qosData.getNetworkStatus() &&
        qosData.getKeepAliveStatus() == QoSKeepAliveStatus.KEEP_ALIVE_RUNNING &&
        SwanMobilePresenter.getHasApiBridgeRegistered();

    boolean apiConnectionChanged = pastApiBridgeConnectionStatus != apiBridgeConnectionStatus;
    if (apiConnectionChanged) {
      if (view != null) view.handleSoundOnConnectionChange(apiBridgeConnectionStatus);
    }
  }
}
