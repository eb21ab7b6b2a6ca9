/*
 * Bundles keep-alive packet counts, a timeout, keep-alive and remote-call states and three flags
 * into an object whose fields are final, which Android can pass between components as a
 * Parcelable. A Builder gathers the values, either by incrementing counters or by setting them,
 * and build copies them. writeToParcel and the private Parcel constructor must handle the fields
 * in the same order, because a Parcel is read back sequentially. Booleans travel as the ints 1 or
 * 0, and both enums travel as Serializable values.
 */
package dk.dravavia.swanmobile.qos;

import android.os.Parcel;
import android.os.Parcelable;

import dk.dravavia.swanmobile.util.service.QoSKeepAliveStatus;
import dk.dravavia.swanmobile.util.service.QoSRemoteCallStatus;

/**
 * Contains QoS related data.
 */
public class QoSData implements Parcelable {

    /**
     * Counters of keep-alive packets by outcome; they are plain ints, so the Builder's increments
     * wrap to a negative value past Integer.MAX_VALUE.
     */
    private final int aliveReceivedPackets;
    private final int aliveAckPackets;
    private final int aliveNackPackets;
    private final int aliveFailurePackets;
    private final int timeOut;
    private final QoSKeepAliveStatus keepAliveStatus;
    private final boolean alarmAck;
    private final QoSRemoteCallStatus remoteCallStatus;
    private final boolean networkStatus;
    private final boolean apiBridgeRegisteredStatus;

    /**
     * Copies the builder's fields at call time, so later builder changes do not reach this
     * instance.
     */
    public QoSData(Builder builder) {
        this.aliveReceivedPackets = builder.aliveReceivedPackets;
        this.aliveAckPackets = builder.aliveAckPackets;
        this.aliveNackPackets = builder.aliveNackPackets;
        this.aliveFailurePackets = builder.aliveFailurePackets;
        this.timeOut = builder.timeOut;
        this.keepAliveStatus = builder.keepAliveStatus;
        this.alarmAck = builder.alarmAck;
        this.remoteCallStatus = builder.remoteCallStatus;
        this.networkStatus = builder.networkStatus;
        this.apiBridgeRegisteredStatus = builder.apiBridgeRegisteredStatus;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping the first two reads,
     * for example, would put the ack count into aliveReceivedPackets. The casts throw
     * ClassCastException if a Serializable of another type sits at that position.
     */
    private QoSData(Parcel in) {
        this.aliveReceivedPackets = in.readInt();
        this.aliveAckPackets = in.readInt();
        this.aliveNackPackets = in.readInt();
        this.aliveFailurePackets = in.readInt();
        this.timeOut = in.readInt();
        this.keepAliveStatus = (QoSKeepAliveStatus) in.readSerializable();
        // Any int other than 1 decodes as false, which matches the 1 or 0 encoding used in
        // writeToParcel.
        this.alarmAck = in.readInt() == 1;
        this.remoteCallStatus = (QoSRemoteCallStatus) in.readSerializable();
        this.networkStatus = in.readInt() == 1;
        this.apiBridgeRegisteredStatus = in.readInt() == 1;
    }

    public int getAliveReceivedPackets() {
        return this.aliveReceivedPackets;
    }

    public int getAliveAckPackets() {
        return this.aliveAckPackets;
    }

    public int getAliveNackPackets() {
        return this.aliveNackPackets;
    }

    public int getAliveFailurePackets() {
        return this.aliveFailurePackets;
    }

    public int getTimeOut() {
        return this.timeOut;
    }

    public QoSKeepAliveStatus getKeepAliveStatus() {
        return this.keepAliveStatus;
    }

    public boolean getAlarmAck() {
        return this.alarmAck;
    }

    public QoSRemoteCallStatus getRemoteCallStatus() {
        return this.remoteCallStatus;
    }

    public boolean getNetworkStatus() {
        return this.networkStatus;
    }

    public boolean getApiBridgeRegisteredStatus() {
        return this.apiBridgeRegisteredStatus;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.aliveReceivedPackets);
        dest.writeInt(this.aliveAckPackets);
        dest.writeInt(this.aliveNackPackets);
        dest.writeInt(this.aliveFailurePackets);
        dest.writeInt(this.timeOut);
        // writeSerializable accepts null, so a null status set through the Builder comes back as
        // null.
        dest.writeSerializable(this.keepAliveStatus);
        dest.writeInt(this.alarmAck ? 1 : 0);
        dest.writeSerializable(this.remoteCallStatus);
        dest.writeInt(this.networkStatus ? 1 : 0);
        dest.writeInt(this.apiBridgeRegisteredStatus ? 1 : 0);
    }

    /**
     * Lets the Android framework rebuild instances from a Parcel through the private constructor
     * and allocate typed arrays.
     */
    public static final Creator<QoSData> CREATOR = new Creator<QoSData>() {
        @Override
        public QoSData createFromParcel(Parcel source) {
            return new QoSData(source);
        }

        @Override
        public QoSData[] newArray(int size) {
            return new QoSData[size];
        }
    };

    /**
     * The defaults give a zeroed record with keep-alive down, no alarm ack and no remote-call
     * update; networkStatus and apiBridgeRegisteredStatus default to false implicitly.
     */
    public static class Builder {

        private int aliveReceivedPackets = 0;
        private int aliveAckPackets = 0;
        private int aliveNackPackets = 0;
        private int aliveFailurePackets = 0;
        private int timeOut = 0;
        private QoSKeepAliveStatus keepAliveStatus = QoSKeepAliveStatus.KEEP_ALIVE_DOWN;
        private boolean alarmAck = false;
        private QoSRemoteCallStatus remoteCallStatus = QoSRemoteCallStatus.REMOTE_CALL_NO_UPDATE;
        private boolean networkStatus;
        private boolean apiBridgeRegisteredStatus;

        public Builder() {}

        /**
         * Calling this three times on a fresh builder yields 3; a later
         * setAliveReceivedPackets(10) overwrites that with 10, and further increments continue
         * from 10.
         */
        public Builder incAliveReceivedPackets() {
            aliveReceivedPackets++;
            return this;
        }

        public Builder setAliveReceivedPackets(int aliveReceivedPackets) {
            this.aliveReceivedPackets = aliveReceivedPackets;
            return this;
        }

        public Builder incAliveAckPackets() {
            aliveAckPackets++;
            return this;
        }

        public Builder setAliveAckPackets(int aliveAckPackets) {
            this.aliveAckPackets = aliveAckPackets;
            return this;
        }

        public Builder incAliveNackPackets() {
            aliveNackPackets++;
            return this;
        }

        public Builder setAliveNackPackets(int aliveNackPackets) {
            this.aliveNackPackets = aliveNackPackets;
            return this;
        }

        public Builder incAliveFailurePackets() {
            aliveFailurePackets++;
            return this;
        }

        public Builder setAliveFailurePackets(int aliveFailurePackets) {
            this.aliveFailurePackets = aliveFailurePackets;
            return this;
        }

        /**
         * Named setTimeout while the field and getter use timeOut; the value is stored as given,
         * with no range check.
         */
        public Builder setTimeout(int timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public Builder setKeepAliveStatus(QoSKeepAliveStatus keepAliveStatus) {
            this.keepAliveStatus = keepAliveStatus;
            return this;
        }

        public Builder setAlarmAck(boolean alarmAck) {
            this.alarmAck = alarmAck;
            return this;
        }

        public Builder setRemoteCallStatus(QoSRemoteCallStatus remoteCallStatus) {
            this.remoteCallStatus = remoteCallStatus;
            return this;
        }

        public Builder setNetworkStatus(boolean networkStatus) {
            this.networkStatus = networkStatus;
            return this;
        }

        public Builder setApiBridgeRegisteredStatus(boolean apiBridgeRegisteredStatus) {
            this.apiBridgeRegisteredStatus = apiBridgeRegisteredStatus;
            return this;
        }

        /**
         * Can be called repeatedly, and each call captures the current counters, so one builder
         * can keep counting and produce a new QoSData each time.
         */
        public QoSData build() {
            return new QoSData(this);
        }
    } // Builder
}
