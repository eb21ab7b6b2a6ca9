/*
 * Picks the sound for an alarm type: it reads the show-as-emergency preference, opens the matching
 * raw resource as a file descriptor, builds an android.resource URI for the same resource and
 * returns both in a SoundData. The descriptor and URI are kept in fields between calls, so a call
 * that cannot look anything up returns the previous call's values.
 */
package dk.dravavia.swanmobile.alarm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import dk.dravavia.swanmobile.R;

import java.io.IOException;

/**
 * Constructing alarm sound related information about the alarm
 */

public class Sound {

  private Context context;
  private boolean showAsEmergency;
  private SharedPreferences preferences;
  private AssetFileDescriptor sound;
  private Uri uri_alarm;

  public Sound(Context context) {
    this.context = context;
  }

  public void setPreference (SharedPreferences preferences) {
    this.preferences = preferences;
  }

  /**
   * Sets the sound data depending on the Type
   */
  public SoundData getSoundData(Type type) throws IOException{

    // Without a context or preferences nothing is looked up; both fields are null on a new
    // instance.
    if ((context == null) || (preferences == null)) {
      return new SoundData.Builder()
              .setSoundDescriptor(sound)
              .setSoundUri(uri_alarm)
              .build();

    }

    // The key comes from a string resource, and a missing preference counts as false.
    showAsEmergency = preferences
            .getBoolean(context.getString(R.string.pref_show_as_emergency), false);

    switch(type){
      // No sound resource is opened for auto acknowledged alarms.
      case AUTO_ACK:
        // Auto acknowledge
        sound = null;
        break;
      case ACKNOWLEDGEMENT:
        // Acknowledge alarm
        sound = context.getResources().openRawResourceFd(R.raw.acknowledge);
        uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + R.raw.acknowledge);
        break;
      // Falls through: INFO_TECHNICAL and BATTERY share the technical sound, as ASSAULT and FIRE
      // share high_alarm below.
      case INFO_TECHNICAL:
        // Info/Technical call
      case BATTERY:
        // Battery call
        sound = context.getResources().openRawResourceFd(R.raw.technical);
        uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + R.raw.technical);
        break;
      case DEMENTIA:
        // Dementia
        sound = context.getResources().openRawResourceFd(R.raw.dementia);
        uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + R.raw.dementia);
        break;
      case EMERGENCY:
        // Emergency
        sound = context.getResources().openRawResourceFd(R.raw.emergency);
        uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + R.raw.emergency);
        break;
      case ASSAULT:
        // Violence and aggression
      case FIRE:
        // Fire
        sound = context.getResources().openRawResourceFd(R.raw.high_alarm);
        uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + R.raw.high_alarm);
        break;
      case HEART_ATTACK:
        // Heart attack
        sound = context.getResources().openRawResourceFd(R.raw.heart_attack);
        uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + R.raw.heart_attack);
        break;
      // Same preference as Type.alarmTypeToStringId: when set, an assistance call sounds like an
      // emergency.
      case ASSISTANCE:
        if (showAsEmergency) {
          sound = context.getResources().openRawResourceFd(R.raw.emergency);
          uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                  "://" + context.getPackageName() + "/" + R.raw.emergency);
        } else {
          sound = context.getResources().openRawResourceFd(R.raw.alarm);
          uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                  "://" + context.getPackageName() + "/" + R.raw.alarm);
        }
        break;
    // UNKNOWN, DEFAULT, PRESENCE and PATIENT land here and play the standard alarm.
    default:
      sound = context.getResources().openRawResourceFd(R.raw.alarm);
      uri_alarm = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
              "://" + context.getPackageName() + "/" + R.raw.alarm);
    }

    // Each call opens a fresh descriptor, an open file handle that the caller receives through
    // SoundData.
    return new SoundData.Builder()
            .setSoundDescriptor(sound)
            .setSoundUri(uri_alarm)
            .build();
  }


}
