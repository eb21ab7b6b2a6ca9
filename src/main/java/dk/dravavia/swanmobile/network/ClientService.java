/*
 * Declares the Retrofit HTTP calls a client makes against paths keyed by its uid: registering a
 * token, activating, deactivating and acknowledging status. Each method returns an unexecuted Call
 * that the caller must execute or enqueue to get the raw ResponseBody.
 */
package dk.dravavia.swanmobile.network;

import dk.dravavia.swanmobile.network.model.PhoneStatus;
import dk.dravavia.swanmobile.network.model.Registration;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Provides a RESTful interface for client communication.
 */
public interface ClientService {

    @POST("clients/{uid}/registration")
    Call<ResponseBody> register(@Path("uid") String uid, @Body Registration registration);

    @POST("clients/{uid}/activation")
    Call<ResponseBody> activate(@Path("uid") String uid, @Body PhoneStatus phoneStatus);

    /**
     * Sends no body, unlike the POST to the same path, so only the uid identifies what to
     * deactivate.
     */
    @DELETE("clients/{uid}/activation")
    Call<ResponseBody> deactivate(@Path("uid") String uid);

    @POST("clients/{uid}/statusack")
    Call<ResponseBody> status(@Path("uid") String uid, @Body PhoneStatus phoneStatus);
}
