package dk.dravavia.swanmobile.network;

import dk.dravavia.swanmobile.group.Group;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Provides a RESTful interface for groups. Subscribe and unsubscribe send the whole list; the
 * server subscribes the groups flagged as member (subscribe) or signs out of the unflagged ones
 * (unsubscribe).
 */
public interface GroupService {

    @GET("clients/{uid}/groups")
    Call<List<Group>> retrieveAllGroups(@Path("uid") String uid);

    @POST("clients/{uid}/groups/subscribe")
    Call<ResponseBody> subscribe(@Path("uid") String uid, @Body List<Group> groups);

    @POST("clients/{uid}/groups/unsubscribe")
    Call<ResponseBody> unsubscribe(@Path("uid") String uid, @Body List<Group> groups);
}
