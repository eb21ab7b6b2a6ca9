/*
 * Declares what the status screen must support: showing battery, availability and UID, UID dialog
 * data, dialogs and error prompts, and reacting to server connection changes, on top of the View
 * and CommCallback contracts.
 */
package dk.dravavia.swanmobile.status;

import dk.dravavia.swanmobile.core.View;
import dk.dravavia.swanmobile.network.CommCallback;
import dk.dravavia.swanmobile.uiddialog.UidDialogData;

public interface StatusView extends View, CommCallback {

    void displayBatteryPercentage(int percentage);
    void displayBatteryImage(int percentage);
    void displayAvailability(Availability availability);
    void displayUID(String uid);
    void setDialogData(UidDialogData data);
    void displayCannotChangeAvailabilityError();

    void handleServerConnectionChange(boolean connected);

    void displayConfirmationDialog();
    void onChanged(Availability availability);
    void displayNotRegisteredOnApiBridge();
}
