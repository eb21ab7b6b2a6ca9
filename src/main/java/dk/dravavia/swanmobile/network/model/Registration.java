package dk.dravavia.swanmobile.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Registration domain POJO.
 *
 * Contains the field tokenId and the device type.
 *
 * @see dk.dravavia.swanmobile.network.ClientService
 */
public class Registration {

    @SerializedName("TokenId")
    private final String tokenId;
    @SerializedName("DeviceType")
    private final int DEVICE_TYPE;

    public Registration(String tokenId) {
        // DeviceType is always sent as 0; no constructor sets any other value.
        DEVICE_TYPE = 0;

        this.tokenId = tokenId;
    }
}
