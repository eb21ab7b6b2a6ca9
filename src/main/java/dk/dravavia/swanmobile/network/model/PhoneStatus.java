/*
 * Carries a snapshot of device status that Gson serializes under the capitalized names in each
 * SerializedName, and that ClientService sends as the body of its activation and status calls.
 * Instances are made through the nested Builder: each setter returns the builder so calls can be
 * chained, and build copies the builder's current values into a new PhoneStatus whose fields are
 * final.
 */
package dk.dravavia.swanmobile.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * PhoneStatus domain POJO.
 *
 * Contains the fields:
 * - batteryLevel
 * - gsmIdentity
 * - powerStatus
 * - signalStrength
 * - softwareVersion
 * - osVersion
 *
 * @see AlarmAck
 * @see dk.dravavia.swanmobile.network.ClientService
 */
public class PhoneStatus {

    @SerializedName("BatteryLevel")
    public final float batteryLevel;
    @SerializedName("GsmIdentity")
    public final String gsmIdentity;
    @SerializedName("PowerStatus")
    public final boolean powerStatus;
    @SerializedName("SignalStrength")
    public final String signalStrength;
    @SerializedName("SoftwareVersion")
    public final String softwareVersion;
    @SerializedName("OSVersion")
    public final String osVersion;

    /**
     * Copies each builder field once, so later builder changes do not affect this instance; any
     * field never set keeps its Java default, which is 0.0 for battery, false for power and null
     * for the strings.
     */
    public PhoneStatus(Builder builder) {
        this.batteryLevel = builder.batteryLevel;
        this.gsmIdentity = builder.gsmIdentity;
        this.powerStatus = builder.powerStatus;
        this.signalStrength = builder.signalStrength;
        this.softwareVersion = builder.softwareVersion;
        this.osVersion = builder.osVersion;
    }

    /**
     * One builder can produce several PhoneStatus objects, each holding the values set at the
     * moment build is called.
     */
    public static class Builder {

        private float batteryLevel;
        private String gsmIdentity;
        private boolean powerStatus;
        private String signalStrength;
        private String softwareVersion;
        private String osVersion;

        public Builder battery(float batteryLevel) {
            this.batteryLevel = batteryLevel;
            return this;
        }

        public Builder gsm(String gsmIdentity) {
            this.gsmIdentity = gsmIdentity;
            return this;
        }

        public Builder power(boolean powerStatus) {
            this.powerStatus = powerStatus;
            return this;
        }

        public Builder signal(String signalStrength) {
            this.signalStrength = signalStrength;
            return this;
        }

        /**
         * Sets softwareVersion, not osVersion, which has its own setter below.
         */
        public Builder version(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        public Builder osVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public PhoneStatus build() {
            return new PhoneStatus(this);
        }
    } // Builder
}
