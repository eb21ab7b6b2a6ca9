/*
 * Holds one received alarm as an immutable value, built through the nested Builder from one of
 * three sources: the string map of an incoming API message, a stored object map, or another Alarm.
 * It leaves as a map through toMap, whose keys and value types are the ones from(Map) casts back,
 * and as a Parcel in a fixed field order. The deadline, the alarm sound timeout and the expiry
 * check are all worked out from the received time and the two second counts. Equality and hashing
 * use the id alone, while sorting uses the type's integer value.
 */
package dk.dravavia.swanmobile.alarm;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Alarm implements Parcelable, Comparable<Alarm> {
    /**
     * Mutable collector of field values; build hands it to the private Alarm constructor, which
     * copies every field. Calling from(alarm) and then a setter yields a changed copy that still
     * equals the original, because the id is kept.
     */
    public static class Builder {
        private String id;
        private int alarmId;
        private String customerId;
        private Type type;
        private int timeoutInSec;
        private int flags;
        private String name;
        private boolean isActive;
        private Date receivedDateTime;
        public String address;
        public String info;
        public String telephone;
        private State state;
        private String uniqueId;
        private int userAlarmSoundTime;

        public Builder setState(State state) {
            this.state = state;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setInfo(String info) {
            this.info = info;
            return this;
        }

        public Builder setUserAlarmSoundTime(int userAlarmSoundTime) {
            // Stores ten times the argument, so setUserAlarmSoundTime(3) keeps 30, which
            // getAlarmSoundTimeoutMillis reads as seconds and turns into 30000 ms.
            this.userAlarmSoundTime = userAlarmSoundTime * 10;
            return this;
        }

        /**
         * Copies every field, the id included.
         */
        public Builder from(Alarm alarm) {
            this.id = alarm.id;
            this.alarmId = alarm.alarmId;
            this.type = alarm.type;
            this.customerId = alarm.customerId;
            this.timeoutInSec = alarm.timeoutInSec;
            this.flags = alarm.flags;
            this.name = alarm.name;
            this.isActive = alarm.isActive;
            this.receivedDateTime = alarm.receivedDateTime;
            this.state = alarm.state;
            this.uniqueId = alarm.uniqueId;
            this.address = alarm.address;
            this.telephone = alarm.telephone;
            this.info = alarm.info;
            this.userAlarmSoundTime = alarm.userAlarmSoundTime;

            return this;
        }

        /**
         * Gives the alarm a fresh random lowercase UUID as its id, so two calls on the same data
         * make unequal alarms. State, isActive and the sound time keep whatever the builder held
         * before. A missing or non-numeric number throws NumberFormatException, and a bad "date"
         * throws ParseException.
         */
        public Builder fromApi(Map<String, String> data) throws ParseException, ClassCastException {
            // SimpleDateFormat is not thread-safe, so each call makes its own; the English locale
            // keeps parsing the same on every device.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            this.id = UUID.randomUUID().toString().toLowerCase();
            this.alarmId = Integer.parseInt(data.get("alarmNumber"));
            this.type = Type.valueOf(Integer.parseInt(data.get("alarmType")));
            this.customerId = data.get("customerID");
            this.timeoutInSec = Integer.parseInt(data.get("timeout"));
            this.flags = Integer.parseInt(data.get("flags"));
            this.name = data.get("name");
            this.receivedDateTime = dateFormat.parse(data.get("date"));
            this.uniqueId = data.get("uniqueID");
            this.address = data.get("address");
            this.telephone = data.get("telephone");
            this.info = data.get("info");

            return this;
        }

        /**
         * Each (int) cast unboxes the stored value, so a missing key throws NullPointerException
         * and a value of another type throws ClassCastException.
         */
        public Builder from(Map<String, Object> data) throws ParseException, ClassCastException {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            this.id = (String) data.get("_id");
            this.alarmId = (int) data.get("alarm_id");
            this.type = Type.valueOf((int) data.get("type"));
            this.state = State.valueOf((String) data.get("state"));
            this.customerId = (String) data.get("customer_id");
            this.timeoutInSec = (int) data.get("timeout");
            this.flags = (int) data.get("flags");
            this.name = (String) data.get("name");
            this.receivedDateTime = dateFormat.parse((String) data.get("received_date_time"));
            this.uniqueId = (String) data.get("unique_id");
            this.address = (String) data.get("address");
            this.telephone = (String) data.get("telephone");
            this.info = (String) data.get("info");
            // The sound time is optional; without it the value is 0, and
            // getAlarmSoundTimeoutMillis then returns 0.
            if (data.get("user_alarm_sound_time") != null) {
                this.userAlarmSoundTime = (int) data.get("user_alarm_sound_time");
            } else {
                this.userAlarmSoundTime = 0;
            }

            return this;
        }

        @Override
        public String toString() {
            return "ALARM: id:" + id + " alarmId:" + alarmId + " type:" + type + " state:" +
                    state + " customerId:" + customerId + " timeoutInSec:" +
                    timeoutInSec + " flags:" + flags + " name:" + name + " receivedDateTime:" +
                    receivedDateTime.toString() + " uniqueId:" + uniqueId +
                    " address:" + address + " telephone:" + telephone + " info:" + info +
                    " userAlarmSoundTime:" + userAlarmSoundTime;
        }

        /**
         * No check is made here, so fields never set stay null, false or 0.
         */
        public Alarm build() {
            return new Alarm(this);
        }
    }

    private final String id;
    private final int alarmId;
    private final Type type;
    private final String customerId;
    private final int timeoutInSec;
    private final int flags;
    private final String name;
    private final boolean isActive;
    private final Date receivedDateTime;
    private final String uniqueId;
    private final String address;
    private final String telephone;
    private final String info;
    private final State state;
    private final int userAlarmSoundTime;

    private Alarm(Builder builder) {
        this.id = builder.id;
        this.uniqueId = builder.uniqueId;
        this.address = builder.address;
        this.telephone = builder.telephone;
        this.info = builder.info;
        this.state = builder.state;
        this.type = builder.type;
        this.alarmId = builder.alarmId;
        this.customerId = builder.customerId;
        this.timeoutInSec = builder.timeoutInSec;
        this.flags = builder.flags;
        this.name = builder.name;
        this.isActive = builder.isActive;
        this.receivedDateTime = builder.receivedDateTime;
        this.userAlarmSoundTime = builder.userAlarmSoundTime;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them, or every later value is
     * misread.
     */
    private Alarm(Parcel in) {
        this.id = in.readString();
        this.state = (State) in.readSerializable();
        this.type = (Type) in.readSerializable();
        this.alarmId = in.readInt();
        this.customerId = in.readString();
        this.timeoutInSec = in.readInt();
        this.flags = in.readInt();
        this.name = in.readString();
        this.isActive = in.readByte() == 1;
        // The received time crosses the Parcel as epoch milliseconds.
        this.receivedDateTime = new Date(in.readLong());
        this.uniqueId = in.readString();
        this.address = in.readString();
        this.telephone = in.readString();
        this.info = in.readString();
        this.userAlarmSoundTime = in.readInt();
    }

    public String getId() {
        return id;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public State getState() {
        return state;
    }

    public int getTimeoutInSec() {
        return timeoutInSec;
    }

    public Date getReceivedDateTime() {
        return receivedDateTime;
    }

    public long getTimeoutDateTimeMillis(){
        // Received time plus the timeout; received at 1,000,000 ms with a timeout of 60 s gives
        // 1,060,000 ms.
        return receivedDateTime.getTime() + TimeUnit.SECONDS.toMillis(timeoutInSec);
    }

    /**
     * Gives the sound time in milliseconds only when it is nonzero, shorter than the alarm
     * timeout, and the type is none of the three listed; otherwise 0. With a sound time of 30 and
     * a timeout of 120 the result is 30000; with a timeout of 20 it is 0.
     */
    public long getAlarmSoundTimeoutMillis() {
        if (userAlarmSoundTime != 0 && TimeUnit.SECONDS.toMillis(userAlarmSoundTime) < TimeUnit.SECONDS.toMillis(timeoutInSec) &&
                type != Type.ASSAULT && type != Type.FIRE && type != Type.HEART_ATTACK) {
            return TimeUnit.SECONDS.toMillis(userAlarmSoundTime);
        } else {
            return 0;
        }
    }

    public boolean hasExpired() {
        // True only once the deadline is strictly past; at the exact deadline millisecond it is
        // still false.
        return getTimeoutDateTimeMillis() - System.currentTimeMillis() < 0;
    }

    public String getAddress() {
        return address;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getFormattedReceivedTime() {
        // Uses the same pattern the builder parses, so this text can be read back into a date.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(receivedDateTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Alarm alarm = (Alarm) o;
        // The id alone tells alarms apart, as the list adapter does; a copy with another state is
        // the same alarm.
        return Objects.equals(id, alarm.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }

    public boolean isTelephoneValid() {
        // matches needs the whole string to fit: an optional leading plus, then 3 to 25 digits.
        // "+4512345678" passes, while "12" and "45 12 34" fail.
        return !TextUtils.isEmpty(telephone) && telephone.matches("^[+]?[0-9]{3,25}");
    }

    /**
     * The state goes in as its enum name and the type as its integer value, which is how from(Map)
     * reads them back. The result is unmodifiable, so callers must copy it before adding keys.
     */
    public Map<String, Object> toMap() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        Map<String, Object> map = new HashMap<>();
        map.put("alarm_id", alarmId);
        map.put("state", state.name());
        map.put("type", type.getValue());
        map.put("customer_id", customerId);
        map.put("timeout", timeoutInSec);
        map.put("flags", flags);
        map.put("name", name);
        map.put("received_date_time", dateFormat.format(receivedDateTime));
        map.put("unique_id", uniqueId);
        map.put("address", address);
        map.put("telephone", telephone);
        map.put("info", info);
        map.put("user_alarm_sound_time", userAlarmSoundTime);

        return Collections.unmodifiableMap(map);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeSerializable(this.state);
        dest.writeSerializable(this.type);
        dest.writeInt(this.alarmId);
        dest.writeString(this.customerId);
        dest.writeInt(this.timeoutInSec);
        dest.writeInt(this.flags);
        dest.writeString(this.name);
        dest.writeByte((byte) (this.isActive ? 1 : 0));
        dest.writeLong(this.receivedDateTime.getTime());
        dest.writeString(this.uniqueId);
        dest.writeString(this.address);
        dest.writeString(this.telephone);
        dest.writeString(this.info);
        dest.writeInt(this.userAlarmSoundTime);
    }

    /**
     * Parcelable needs this static field to rebuild alarms, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel source) {
            return new Alarm(source);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    @Override
    public int compareTo(Alarm o) {
        return Integer.compare(getType().getValue(), o.getType().getValue());
    }

    @Override
    public int describeContents() {
        // Nothing in the Parcel is a file descriptor, so no content flags are set.
        return 0;
    }
}
