/*
 * Alarm types with the integer codes used for them; a SparseArray built once when the enum loads
 * maps codes back to constants, and two lookups turn a type into a label string and an icon. The
 * codes also rank alarms, a higher code outranking a lower one when a new alarm arrives.
 */
package dk.dravavia.swanmobile.alarm;

import android.util.SparseArray;

import dk.dravavia.swanmobile.R;

/**
 * Enumeration of different types of alarms.
 */

public enum Type {

  UNKNOWN(-1),
  DEFAULT(0),
  AUTO_ACK(1),
  ACKNOWLEDGEMENT(10),
  INFO_TECHNICAL(11),
  BATTERY(12),
  PRESENCE(20),
  PATIENT(30),
  ASSISTANCE(40),
  DEMENTIA(42),
  EMERGENCY(47),
  ASSAULT(50),
  FIRE(51),
  HEART_ATTACK(52);

  /**
   * Filled in the static block, which runs after every constant exists, so values() is complete.
   */
  private static final SparseArray<Type> TYPE = new SparseArray<>();

  static {
    for (Type type : Type.values()) {
      TYPE.put(type.getValue(), type);
    }
  }

  private final int value;

  Type(int value) {
    this.value = value;
  }

  /**
   * Overloads the generated valueOf(String); unmapped codes give DEFAULT, not UNKNOWN. Example: 47
   * gives EMERGENCY, 99 gives DEFAULT, -1 gives UNKNOWN.
   */
  public static Type valueOf(int value) {
    Type type = TYPE.get(value);

    return type == null ? DEFAULT : type;
  }

  /**
   * A null type gets the unknown label; ASSISTANCE takes the emergency label when the flag is set,
   * and UNKNOWN, DEFAULT and PATIENT fall to the generic call label.
   */
  public static int alarmTypeToStringId(Type alarmType, boolean showAsEmergency) {
    if (alarmType == null) {
      return R.string.unknown_alarm;
    }

    switch (alarmType) {
      case AUTO_ACK:
        return R.string.alarm_auto_ack;
      case ACKNOWLEDGEMENT:
        return R.string.alarm_acknowledged;
      case INFO_TECHNICAL:
        return R.string.info;
      case BATTERY:
        return R.string.alarm_battery;
      case PRESENCE:
        return R.string.presence;
      case DEMENTIA:
        return R.string.alarm_dementia;
      case EMERGENCY:
        return R.string.alarm_emergency;
      case ASSAULT:
        return R.string.assault;
      case FIRE:
        return R.string.fire;
      case HEART_ATTACK:
        return R.string.alarm_heart_attack;
      case ASSISTANCE:
        if (showAsEmergency) {
          return R.string.alarm_emergency;
        }

        return R.string.assistance_call;
      default:
        return R.string.call;
    }
  }

  /**
   * Mirrors the label choice with icons, including the ASSISTANCE switch; null gets the warning
   * icon.
   */
  public static int alarmTypeToIconId(Type alarmType, boolean showAsEmergency) {
    if (alarmType == null) {
      return R.drawable.ic_warning;
    }

    switch (alarmType) {
      case AUTO_ACK:
        return R.drawable.ic_auto_ack;
      case ACKNOWLEDGEMENT:
        return R.drawable.ic_acknowledge;
      case INFO_TECHNICAL:
        return R.drawable.ic_technical;
      case BATTERY:
        return R.drawable.ic_battery;
      case PRESENCE:
        return R.drawable.ic_presence;
      case DEMENTIA:
        return R.drawable.ic_dementia;
      case EMERGENCY:
        return R.drawable.ic_emergency;
      case ASSAULT:
        return R.drawable.ic_assault;
      case FIRE:
        return R.drawable.ic_fire;
      case HEART_ATTACK:
        return R.drawable.ic_heart_attack;
      case ASSISTANCE:
        if (showAsEmergency) {
          return R.drawable.ic_emergency;
        }

        return R.drawable.ic_assistance;
      default:
        return R.drawable.ic_patient_call;
    }
  }

  public int getValue() {
    return value;
  }
}
