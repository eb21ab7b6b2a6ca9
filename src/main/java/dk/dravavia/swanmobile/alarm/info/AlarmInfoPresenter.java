package dk.dravavia.swanmobile.alarm.info;

import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.core.Presenter;

/**
 * This presenter is responsible for displaying an archived alarm to the {@link AlarmInfoActivity}.
 */
public class AlarmInfoPresenter implements Presenter<AlarmInfoView> {

    private Alarm alarm;
    private AlarmInfoView view;

    @Override
    public void onViewAttached(AlarmInfoView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        view = null;
    }

    /**
     * Display the information of the passed in alarm to the view.
     *
     * @param alarm The information of the current alarm will be displayed.
     */
    public void display(Alarm alarm) {
        // Every setter reads this field, so display must run before any setter is called on its
        // own.
        this.alarm = alarm;
        // The calls run in this order and each one posts to the view's handler, so the header is
        // applied first.
        setHeader();
        setType();
        setName();
        setAddress();
        setPhoneNumber();
        setInformation();
        setDate();
    }

    /**
     * Sets the action bar heading.
     * </p>
     * Each state of an alarm call has their own heading: accepted alarm, rejected alarm and expired
     * alarm.
     */
    public void setHeader() {
        // Every setter does nothing when no view is attached, for example after onViewDetached.
        if (view != null) {
            view.displayHeader(alarm.getState());
        }
    }

    /**
     * Sets the alarm call type.
     */
    public void setType() {
        if (view != null) {
            view.displayType(alarm.getType());
        }
    }

    /**
     * Sets the name of the patient the alarm call was fired from.
     */
    public void setName() {
        if (view != null) {
            view.displayName(alarm.getName());
        }
    }

    /**
     * Sets the address of the patient the alarm call was fired from.
     */
    public void setAddress() {
        if (view != null) {
            view.displayAddress(alarm.getAddress());
        }
    }

    /**
     * Sets the phone number of the patient the alarm call was fired from.
     */
    public void setPhoneNumber() {
        if (view != null) {
            view.displayPhone(alarm.getTelephone());
        }
    }

    /**
     * Sets the date of the alarm call.
     */
    public void setDate() {
        if (view != null) {
            view.displayDate(alarm.getFormattedReceivedTime());
        }
    }

    /**
     * Sets the information received with the alarm call.
     */
    public void setInformation() {
        if (view != null) {
            view.displayInformation(alarm.getInfo());
        }
    }
}
