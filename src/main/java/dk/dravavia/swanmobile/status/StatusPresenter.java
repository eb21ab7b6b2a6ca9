package dk.dravavia.swanmobile.status;

import android.text.TextUtils;

import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.core.Presenter;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.network.model.PhoneStatus;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.uiddialog.UidDialogData;
import dk.dravavia.swanmobile.util.service.QoSKeepAliveStatus;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class for handling the availability and data, including availability toggling and
 * handling the Status update network call.
 */
public class StatusPresenter implements Presenter<StatusView>, StatusServiceInterface {
    /**
     * Presenter for the availability state. It drives activation and deactivation requests and
     * maps each state to its online or offline form.
     */
    private static final String TAG = StatusPresenter.class.getSimpleName();

    private static final boolean USER_DISABLE_RETRY = false;
    /**
     * Delay in milliseconds before activate() is retried after a transport failure: 10000 ms is 10
     * s.
     */
    private static final int REACTIVATION_INTERVAL = 10000;
    private final StatusService statusService;
    private final PhoneStatus.Builder phoneStatusBuilder;
    /**
     * One background thread runs both the 1.5 s activation poll and the 10 s retry, so these
     * scheduled activate() calls never overlap each other.
     */
    private final ScheduledExecutorService scheduledBackgroundExecutor =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduledActivation;
    private ScheduledFuture<?> scheduledReActivation;
    private StatusView view;
    private StatusWrapper statusWrapper;
    private Logger logger;
    private String phoneNumber;
    private Availability currentAvailability;
    private Availability pastAvailability;
    private boolean isKeepAliveOperational;
    private boolean isNetworkAvailable;
    /**
     * Static, so every presenter instance shares it and StatusService can read it without a
     * reference. It is set on a successful activation and cleared on a successful deactivation.
     */
    private static boolean hasActivated;

    public StatusPresenter() {
        this.statusService = new StatusService();
        statusService.setStatusPresenter(this);
        // GSM is fixed to "N/A". The other fields are filled in by the setters below and sent with
        // each activation.
        phoneStatusBuilder = new PhoneStatus.Builder()
                .gsm("N/A");

        // Starts offline and unavailable with both connection flags false, so stored states take
        // their offline form until QoS data arrives.
        currentAvailability = Availability.OFFLINE_UNAVAILABLE;
        isKeepAliveOperational = false;
        isNetworkAvailable = false;
    }

    /**
     * Called when the view is attached to the presenter.
     * @param view the view being attached to the presenter.
     */
    @Override
    public void onViewAttached(StatusView view) {
        this.view = view;
    }

    /**
     * Called when the view is detached from the presenter.
     */
    @Override
    public void onViewDetached() {
        this.view = null;

        // Pending poll and retry are cancelled, and interrupted if running, so they do not keep
        // firing after the view is gone.
        if (scheduledActivation != null && !scheduledActivation.isDone()) {
            scheduledActivation.cancel(true);
        }

        if (scheduledReActivation != null && !scheduledReActivation.isDone()) {
            scheduledReActivation.cancel(true);
        }
    }

    /**
     * Sets the StatusWrapper of the StatusPresenter
     * @param wrapper StatusWrapper the wrapper to be set.
     */
    public void setWrapper(final StatusWrapper wrapper) {
        // A null wrapper is ignored and the previous one is kept. getUID and getDialogData need a
        // wrapper to be set first.
        if (wrapper != null) {
            this.statusWrapper = wrapper;
        }
    }

    /**
     * Sets the Logger for logging messages from the StatusPresenter.
     * @param logger Logger the Logger to be set.
     */
    public void setLogger(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Sets the URL of the SWAN server, this implementation reflects that of the StatusService.
     * @param baseURL String URL of the server the presenter should send data to.
     */
    public void setBaseUrl(final String baseURL) {
        statusService.setBaseUrl(baseURL);
    }

    /**
     * Toggles the availability: activates when currently unavailable, otherwise
     * asks the view to display a confirmation dialog.
     */
    public void changeAvailability() {
        // These are two separate checks, not else-if. The second reads the state activate() has
        // just left: the transitional state, or the unchanged one if activation was refused.
        if (getCurrentAvailability() == Availability.UNAVAILABLE
                || getCurrentAvailability() == Availability.OFFLINE_UNAVAILABLE) {
            activate();
        }
        if (getCurrentAvailability() == Availability.AVAILABLE
                || getCurrentAvailability() == Availability.OFFLINE_AVAILABLE
                || getCurrentAvailability() == Availability.UNAVAILABLE_TO_AVAILABLE) {
            if (view != null) {
                view.displayConfirmationDialog();
            }
        }
    }

    /**
     * Enables availability, calls the activate method on the StatusService.
     * On failure a new activation attempt is scheduled.
     */
    private synchronized void activate() {
        // Any pending poll or retry is cancelled first, so at most one scheduled activation chain
        // exists.
        if (scheduledActivation != null && !scheduledActivation.isDone()) {
            scheduledActivation.cancel(true);
        }

        if (scheduledReActivation != null && !scheduledReActivation.isDone()) {
            scheduledReActivation.cancel(true);
        }

        if (!SwanMobilePresenter.getHasApiBridgeRegistered()
                || TextUtils.isEmpty(phoneNumber)) {
            if (view != null) {
                view.displayNotRegisteredOnApiBridge();
            }

            return;
        }

        // A request is already in flight, so a second one is not sent.
        if (getCurrentAvailability() == Availability.OFFLINE_UNAVAILABLE_TO_AVAILABLE) {
            return;
        }

        logger.logInfoAsync(TAG, String.format(Locale.ENGLISH,
                "activating: %1$s", phoneNumber));

        // Kept so that a rejected or failed request can restore the state shown before.
        pastAvailability = getCurrentAvailability();
        // The transitional state passes through updateAvailability unchanged.
        displayCurrentStatus(Availability.OFFLINE_UNAVAILABLE_TO_AVAILABLE);
        setCurrentAvailability(Availability.OFFLINE_UNAVAILABLE_TO_AVAILABLE);

        // The status snapshot is taken now. Later setter calls only affect the next activation.
        statusService.setPhoneStatus(phoneStatusBuilder.build());

        // Callbacks run on StatusService's single callback thread, not on the Android main thread.
        statusService.activate(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    isKeepAliveOperational = true;
                    hasActivated = true;

                    setCurrentAvailability(Availability.AVAILABLE);
                    if (statusWrapper != null) {
                        statusWrapper.updateKeepAliveStatus(true);
                    }
                    if (statusWrapper != null) {
                        statusWrapper.persistAvailability(true);
                    }

                    notifyUserBySound();

                    logger.logInfoAsync(TAG, "successful activation");
                } else {
                    // A non-2xx reply still came from the server, so keep-alive is marked
                    // operational. No retry is scheduled for it.
                    isKeepAliveOperational = true;
                    setCurrentAvailability(pastAvailability);
                    if (statusWrapper != null) {
                        statusWrapper.updateKeepAliveStatus(true);
                    }

                    if (view != null) {
                        view.displayServerError();
                    }

                    logger.logInfoAsync(TAG, "unsuccessful activation");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only a transport failure schedules a retry, every 10 s. This continues until a
                // reply arrives, activation is refused, or the view is detached.
                setCurrentAvailability(pastAvailability);

                if (statusWrapper != null) {
                    statusWrapper.updateKeepAliveStatus(false);
                }

                if (view != null) {
                    view.displayCannotChangeAvailabilityError();
                }

                logger.logErrorAsync(TAG, "activation failure", t);

                // No retry once the view is detached, as onViewDetached cancels a pending one.
                if (view == null) {
                    return;
                }

                if (scheduledReActivation != null && !scheduledReActivation.isDone()) {
                    scheduledReActivation.cancel(true);
                }

                scheduledReActivation = scheduledBackgroundExecutor.schedule(
                        () -> activate(),
                        REACTIVATION_INTERVAL,
                        TimeUnit.MILLISECONDS
                );
            }
        });
    }

    /**
     * Disables availability, either by signing out of all groups first or by
     * deactivating the user directly.
     */
    public void deactivate(GroupSignOut groupSignOut) {
        // Without a phone number nothing is sent and the state stays unchanged.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        // The sign-out path ends in groupSignOutFinished, which calls deactivateUser.
        // StatusService skips sign-out silently while hasActivated is false, and then no
        // deactivation follows.
        if (groupSignOut == GroupSignOut.GROUP_SIGN_OUT) {
            statusService.signoutGroups();
        } else {
            deactivateUser();
        }
    }

    /**
     * Displays the current connection status of the app when changed.
     */
    public void setServerConnectionStatus() {
        if (view != null) {
            view.handleServerConnectionChange(getApiBridgeConnectionStatus());
        }
    }

    /**
     * Set the battery level to be sent to the server.
     * @param batteryLevel float the battery level as a ratio, converted to a percentage.
     */
    public void setBatteryLevel(final float batteryLevel) {
        // Converts the ratio to a percentage. For example, 0.876 gives 87.6 sent to the server and
        // 87 shown, since the int cast truncates.
        float batteryPercentage = batteryLevel * 100;

        phoneStatusBuilder.battery(batteryPercentage);

        if (view != null) {
            view.displayBatteryImage((int) batteryPercentage);
            view.displayBatteryPercentage((int) batteryPercentage);
        }
    }

    /**
     * Sets the UID of the current phone to the TextView representing it.
     * The phone number is used as the UID.
     */
    public void setUID() {
        if (view != null) {
            view.displayUID(phoneNumber);
        }
    }

    /**
     * Returns the UID of this phone, which is the own phone number stored by the wrapper.
     * @return String the uid of the device.
     */
    public String getUID() {
        return statusWrapper.getOwnPhone();
    }

    /**
     * Sets the display to be the associated string of the current availability status.
     * @param availability Availability the current availability of the app.
     */
    public void displayCurrentStatus(final Availability availability) {
        if (view != null) {
            view.displayAvailability(availability);
        }
    }

    /**
     * Sets the display to be the associated string of the current availability status
     * of the app.
     */
    public void displayCurrentStatus() {
        if (view != null) {
            view.displayAvailability(getCurrentAvailability());
        }
    }

    public static boolean hasActivated() {
        return hasActivated;
    }

    /**
     * Set the power status of the device to be sent to the server.
     * @param power Boolean the power status it may be either plugged in or discharging.
     */
    public void setPowerStatus(final boolean power) {
        phoneStatusBuilder.power(power);
    }

    /**
     * Set the signal strength status of the device to be sent to the server.
     * @param signalStrength String the signal strength.
     */
    public void setSignalStrength(final String signalStrength) {
        phoneStatusBuilder.signal(signalStrength);
    }

    /**
     * Set the SWAN application version to be sent to the server.
     * @param appVersion String the SWAN application's version.
     */
    public void setAppVersion(final String appVersion) {
        phoneStatusBuilder.version(appVersion);
    }

    /**
     * Sets the OS version of the device to be sent to the server.
     * @param OSVersion String the OS version.
     */
    public void setOSVersion(final String OSVersion) {
        phoneStatusBuilder.osVersion(OSVersion);
    }

    /**
     * Sets the phone number to be used to response to the callbacks when an activation
     * of the SWAN system is invoked from the view.
     * @param phoneNumber String the phone number of the device.
     */
    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
        statusService.setPhoneNumber(phoneNumber);

        setUID();
    }

    /**
     * Builds the UID dialog data from the own phone number and sets it in the view.
     */
    public void getDialogData() {
        if (view != null) {
            view.setDialogData(new UidDialogData.Builder()
                    .setUid(statusWrapper.getOwnPhone())
                    .build());
        }
    }

    /**
     * Stores the online or offline variant of the given state, chosen by the current connection
     * flags.
     */
    public void setCurrentAvailability(final Availability currentAvailability) {
        this.currentAvailability = updateAvailability(currentAvailability);
    }

    private Availability getCurrentAvailability() {
        return currentAvailability;
    }

    /**
     * Maps a state to its online form when network, keep-alive and registration are all up, and to
     * its offline form otherwise. For example, AVAILABLE while offline becomes OFFLINE_AVAILABLE,
     * and returns to AVAILABLE once connected. Transitional states are returned unchanged.
     */
    private Availability updateAvailability(final Availability currentAvailability) {
        Availability updatedAvailability;

        if (getApiBridgeConnectionStatus()) {
            updatedAvailability = (currentAvailability == Availability.AVAILABLE
                    ? Availability.AVAILABLE : currentAvailability);
            updatedAvailability = (currentAvailability == Availability.UNAVAILABLE
                    ? Availability.UNAVAILABLE : updatedAvailability);
            updatedAvailability = (currentAvailability == Availability.OFFLINE_AVAILABLE
                    ? Availability.AVAILABLE : updatedAvailability);
            updatedAvailability = (currentAvailability == Availability.OFFLINE_UNAVAILABLE
                    ? Availability.UNAVAILABLE : updatedAvailability);
        } else {
            updatedAvailability = (currentAvailability == Availability.AVAILABLE
                    ? Availability.OFFLINE_AVAILABLE : currentAvailability);
            updatedAvailability = (currentAvailability == Availability.UNAVAILABLE
                    ? Availability.OFFLINE_UNAVAILABLE : updatedAvailability);
            updatedAvailability = (currentAvailability == Availability.OFFLINE_AVAILABLE
                    ? Availability.OFFLINE_AVAILABLE : updatedAvailability);
            updatedAvailability = (currentAvailability == Availability.OFFLINE_UNAVAILABLE
                    ? Availability.OFFLINE_UNAVAILABLE : updatedAvailability);
        }

        return updatedAvailability;
    }

    /**
     * onChanged receives the already mapped state, so it may be an OFFLINE_ variant.
     */
    private void notifyUserBySound() {
        if (view != null) {
            view.onChanged(currentAvailability);
        }
    }

    /**
     * Activates if the current availability is available and no activation has happened yet;
     * while offline but available, the check is retried after a short delay.
     */
    public void activateIfAvailable() {
        // While the state is OFFLINE_AVAILABLE this polls every 1500 ms. Once updateQosData brings
        // the connection up, the state reads AVAILABLE and activate() runs. After a successful
        // activation nothing happens.
        if (!hasActivated) {
            if (getCurrentAvailability() == Availability.AVAILABLE) {
                activate();
            }

            if (getCurrentAvailability() == Availability.OFFLINE_AVAILABLE) {
                if (scheduledActivation != null && !scheduledActivation.isDone()) {
                    scheduledActivation.cancel(true);
                }

                scheduledActivation = scheduledBackgroundExecutor.schedule(
                        () -> activateIfAvailable(),
                        1500,
                        TimeUnit.MILLISECONDS
                );
            }
        }
    }

    public void updateQosData(final QoSData qosData) {
        isNetworkAvailable = qosData.getNetworkStatus();
        // Both flags feed getApiBridgeConnectionStatus, so they are updated before the state is
        // re-mapped.
        isKeepAliveOperational = qosData.getKeepAliveStatus() == QoSKeepAliveStatus.KEEP_ALIVE_RUNNING;

        // Storing the same state again re-runs updateAvailability, which switches it between
        // online and offline variants under the new flags.
        setCurrentAvailability(getCurrentAvailability());
        displayCurrentStatus(getCurrentAvailability());
    }

    private boolean getApiBridgeConnectionStatus() {
        // All three must hold. If any one is down, the app counts as offline.
        return isNetworkAvailable && isKeepAliveOperational && SwanMobilePresenter.getHasApiBridgeRegistered();
    }

    @Override
    public void groupSignOutFinished() {
        deactivateUser();
    }

    private void deactivateUser() {
        // Any pending activation is stopped so it cannot undo this deactivation.
        if (scheduledActivation != null && !scheduledActivation.isDone()) {
            scheduledActivation.cancel(true);
        }

        if (scheduledReActivation != null && !scheduledReActivation.isDone()) {
            scheduledReActivation.cancel(true);
        }

        if (!SwanMobilePresenter.getHasApiBridgeRegistered()
                || TextUtils.isEmpty(phoneNumber)) {
            if (view != null) {
                view.displayNotRegisteredOnApiBridge();
            }

            return;
        }

        logger.logInfoAsync(TAG, String.format(Locale.ENGLISH,
                "deactivating: %1$s", phoneNumber));

        // Only the display shows the transition. currentAvailability changes only on a successful
        // reply, so an error leaves the stored state as it was.
        displayCurrentStatus(Availability.OFFLINE_AVAILABLE_TO_UNAVAILABLE);

        // The number is passed explicitly here, while activate and sendStatus use the one stored
        // in StatusService.
        statusService.deactivate(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    isKeepAliveOperational = true;
                    hasActivated = false;

                    setCurrentAvailability(Availability.UNAVAILABLE);
                    if (statusWrapper != null) {
                        statusWrapper.persistAvailability(false);
                    }

                    notifyUserBySound();

                    if (statusWrapper != null) {
                        statusWrapper.updateKeepAliveStatus(true);
                    }

                    logger.logInfoAsync(TAG, "successful deactivation");
                } else {
                    isKeepAliveOperational = true;

                    if (statusWrapper != null) {
                        statusWrapper.updateKeepAliveStatus(true);
                    }

                    if (view != null) {
                        view.displayServerError();
                    }

                    logger.logInfoAsync(TAG, "unsuccessful deactivation");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (view != null) {
                    view.displayCannotChangeAvailabilityError();
                }

                if (statusWrapper != null) {
                    statusWrapper.updateKeepAliveStatus(false);
                }

                logger.logErrorAsync(TAG, "deactivation failure", t);
            }
        }, phoneNumber);
    }
}
