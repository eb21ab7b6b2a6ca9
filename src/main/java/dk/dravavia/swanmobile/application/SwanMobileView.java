/*
 * Declares the contract SwanMobilePresenter drives: registration, activation, connection-sound and
 * message callbacks on top of the base view and communication callbacks.
 */
package dk.dravavia.swanmobile.application;

import dk.dravavia.swanmobile.core.View;
import dk.dravavia.swanmobile.network.CommCallback;

public interface SwanMobileView extends View, CommCallback {

  void reRegister();

  void shallActivate();

  boolean shallDeActivate();

  void setApiBridgeRegisteredPref(boolean apiBridgeRegisteredPref);

  void displayRegisterApiSuccess();

  void handleSoundOnConnectionChange(boolean networkStatus);

  void displayMessage(int resourceId);
}
