/*
 * Sends a phone's activation, deactivation and periodic status to the server through Retrofit, and
 * runs a group sign-out before deactivation. setBaseUrl must run first, since it alone creates
 * clientService. setPhoneNumber and setPhoneStatus supply the data the calls read when they are
 * enqueued. The sign-out chains retrieveGroups, unsubscribeAll and unsubscribeSilent, then reports
 * back through groupSignOutFinished on the presenter, which performs the actual deactivation.
 * Retrofit callbacks run on a single background thread rather than the Android main thread.
 */
package dk.dravavia.swanmobile.status;

import android.text.TextUtils;

import dk.dravavia.swanmobile.group.Group;
import dk.dravavia.swanmobile.network.BasicAuthOkHttpClient;
import dk.dravavia.swanmobile.network.ClientService;
import dk.dravavia.swanmobile.network.GroupService;
import dk.dravavia.swanmobile.network.model.PhoneStatus;

import java.util.List;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class StatusService {
    private List<Group> groups;
    private ClientService clientService;
    private PhoneStatus phoneStatus;
    private String phoneNumber;
    /**
     * Kept as a builder so setBaseUrl and retrieveGroups can each build a Retrofit instance with
     * the same client, callback thread and Gson converter. Each build uses the last base URL set.
     */
    private final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .client(BasicAuthOkHttpClient.create())
            .callbackExecutor(Executors.newSingleThreadExecutor())
            .addConverterFactory(GsonConverterFactory.create());
    StatusPresenter statusPresenter;
    private GroupService groupService;

    public void setStatusPresenter(StatusPresenter statusPresenter) {
        this.statusPresenter = statusPresenter;
    }

    public void activate(Callback<ResponseBody> callback) {
        clientService.activate(phoneNumber, phoneStatus)
                .enqueue(callback);
    }

    /**
     * Uses the number passed in, not the stored phoneNumber, unlike activate and sendStatus.
     */
    public void deactivate(Callback<ResponseBody> callback, String number) {
        clientService.deactivate(number)
                .enqueue(callback);
    }

    public void sendStatus(Callback<ResponseBody> callback) {
        clientService.status(phoneNumber, phoneStatus)
                .enqueue(callback);
    }

    public void signoutGroups() {
        retrieveGroups();
    }

    public void setPhoneNumber(final String number) {
        phoneNumber = number;
    }

    public void setBaseUrl(final String baseUrl) {
        this.retrofitBuilder.baseUrl(baseUrl);

        final Retrofit retrofit = this.retrofitBuilder.build();
        clientService = retrofit.create(ClientService.class);
    }

    public void setPhoneStatus(final PhoneStatus phoneStatus) {
        this.phoneStatus = phoneStatus;
    }

    /**
     * Returns without calling back when the number is empty or no activation has happened, so in
     * those cases groupSignOutFinished is not reached and no deactivation follows.
     */
    private void retrieveGroups() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        if (!StatusPresenter.hasActivated()) {
            return;
        }

        final Retrofit retrofit = retrofitBuilder.build();
        groupService = retrofit.create(GroupService.class);

        groupService.retrieveAllGroups(phoneNumber)
                .enqueue(new Callback<List<Group>>() {
                    @Override
                    public void onResponse(final Call<List<Group>> call,
                                           final Response<List<Group>> response) {
                        // A successful reply moves on to unsubscribing. A non-2xx reply or a
                        // failure skips unsubscribing and deactivates directly.
                        if (response.isSuccessful()) {
                            groups = response.body();

                            unsubscribeAll();
                        } else {
                            statusPresenter.groupSignOutFinished();
                        }
                    }

                    @Override
                    public void onFailure(final Call<List<Group>> call, final Throwable t) {
                        statusPresenter.groupSignOutFinished();
                    }
                });
    }

    /**
     * Marks every retrieved group unsubscribed and sends the whole list back. A null body ends
     * here without reaching groupSignOutFinished.
     */
    private void unsubscribeAll() {
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                groups.get(i).setSubscribed(false);
            }

            unsubscribeSilent();
        }
    }

    private void unsubscribeSilent() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        if (!StatusPresenter.hasActivated()) {
            return;
        }

        // Reuses the groupService created in retrieveGroups, which always runs first on this path.
        groupService
                .unsubscribe(phoneNumber, groups)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Any reply, 2xx or not, like a transport failure, ends the sign-out, so
                        // the deactivation follows.
                        statusPresenter.groupSignOutFinished();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        statusPresenter.groupSignOutFinished();
                    }
                });
    }
}
