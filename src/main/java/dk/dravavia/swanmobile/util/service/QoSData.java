/*
 * Holds four packet counters (received, acknowledged, negatively acknowledged and failed) as an
 * immutable value that Parcelable lets travel in an Intent or Bundle. The nested Builder collects
 * counts by increment or by direct set, and build copies them into a new instance. The parcel
 * constructor and writeToParcel carry the same four ints in the same order.
 */
package dk.dravavia.swanmobile.util.service;

import android.os.Parcel;
import android.os.Parcelable;

public class QoSData implements Parcelable {
    private int aliveReceivedPackets;
    private int aliveAckPackets;
    private int aliveNackPackets;
    private int aliveFailurePackets;

    public static class Builder {
        /**
         * Counters start at zero, so a builder built straight away yields all-zero counts.
         */
        private int aliveReceivedPackets = 0;
        private int aliveAckPackets = 0;
        private int aliveNackPackets = 0;
        private int aliveFailurePackets = 0;

        public Builder() {
        }


        public Builder incAliveReceivedPackets() {
            // A plain int increment: at Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
            this.aliveReceivedPackets++;

            return this;
        }

        public Builder setAliveReceivedPackets(int aliveReceivedPackets) {
            this.aliveReceivedPackets = aliveReceivedPackets;

            return this;
        }

        public Builder incAliveAckPackets() {
            this.aliveAckPackets++;

            return this;
        }

        public Builder setAliveAckPackets(int aliveAckPackets) {
            this.aliveAckPackets = aliveAckPackets;

            return this;
        }

        public Builder incAliveNackPackets() {
            this.aliveNackPackets++;

            return this;
        }

        public Builder setAliveNackPackets(int aliveNackPackets) {
            this.aliveNackPackets = aliveNackPackets;

            return this;
        }

        public Builder incAliveFailurePackets() {
            this.aliveFailurePackets++;

            return this;
        }

        public Builder setAliveFailurePackets(int aliveFailurePackets) {
            this.aliveFailurePackets = aliveFailurePackets;

            return this;
        }

        public QoSData build() {
            return new QoSData(this);
        }
    }

    /**
     * Copies the builder's current values, so later calls on the same builder do not change this
     * instance.
     */
    public QoSData(Builder builder) {
        this.aliveReceivedPackets = builder.aliveReceivedPackets;
        this.aliveAckPackets = builder.aliveAckPackets;
        this.aliveNackPackets = builder.aliveNackPackets;
        this.aliveFailurePackets = builder.aliveFailurePackets;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates an empty array
     * of the requested size.
     */
    public static final Creator<QoSData> CREATOR = new Creator<QoSData>() {
        @Override
        public QoSData createFromParcel(Parcel parcel) {
            return new QoSData(parcel);
        }

        @Override
        public QoSData[] newArray(int i) {
            return new QoSData[i];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: received, ack, nack, failure. Reordering
     * either side would swap counters.
     */
    private QoSData(Parcel parcel) {
        aliveReceivedPackets = parcel.readInt();
        aliveAckPackets = parcel.readInt();
        aliveNackPackets = parcel.readInt();
        aliveFailurePackets = parcel.readInt();
    }

    public int getAliveReceivedPackets() {
        return aliveReceivedPackets;
    }

    public int getAliveAckPackets() {
        return aliveAckPackets;
    }

    public int getAliveNackPackets() {
        return aliveNackPackets;
    }

    public int getAliveFailurePackets() {
        return aliveFailurePackets;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(aliveReceivedPackets);
        parcel.writeInt(aliveAckPackets);
        parcel.writeInt(aliveNackPackets);
        parcel.writeInt(aliveFailurePackets);
    }
}
