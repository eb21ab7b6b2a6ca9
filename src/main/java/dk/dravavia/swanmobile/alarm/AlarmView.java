/*
 * Callbacks the alarm presenter uses to show alarm outcomes, switch response layouts and drive
 * sound and calling; implementers must also be an Android Context, as the presenter casts them to
 * one.
 */
package dk.dravavia.swanmobile.alarm;

import dk.dravavia.swanmobile.alarm.info.AlarmInfoView;
import dk.dravavia.swanmobile.network.CommCallback;

/**
 * View for displaying and responding to an alarm.
 */

public interface AlarmView extends AlarmInfoView, CommCallback {
  void accepted(Alarm alarm);

  void rejected(Alarm alarm);

  void expired(Alarm alarm);

  void setMultiResponseView(boolean show);

  void acknowledged(Alarm alarm);

  void dismiss();

  void displayConfirmation();

  void mute();

  void increaseVolume(float volume);

  void enableCall(String telephone);
}
