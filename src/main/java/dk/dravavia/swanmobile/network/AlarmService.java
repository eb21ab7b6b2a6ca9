/*
 * Retrofit interface of three POST calls under clients/{uid}; the uid fills the path and the model
 * object is serialized as the body. Each call returns a raw ResponseBody, so callers get no typed
 * reply.
 */
package dk.dravavia.swanmobile.network;

import dk.dravavia.swanmobile.network.model.AlarmAck;
import dk.dravavia.swanmobile.network.model.KeepAliveAck;
import dk.dravavia.swanmobile.network.model.Response;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Provides a RESTful interface for alarm communication: receipt, the user's answer and keep-alive.
 */
public interface AlarmService {

    @POST("clients/{uid}/alarmack")
    Call<ResponseBody> ack(@Path("uid") String uid, @Body AlarmAck alarmAck);

    @POST("clients/{uid}/response")
    Call<ResponseBody> response(@Path("uid") String uid, @Body Response response);

    @POST("clients/{uid}/keepaliveack")
    Call<ResponseBody> keepaliveack(@Path("uid") String uid, @Body KeepAliveAck keepAliveAck);
}
