/*
 * Sends the group list, subscribe and unsubscribe requests through Retrofit and reports each
 * result to the attached GroupsView. Retrofit delivers callbacks on a single background thread,
 * not the main thread, and each callback reads the view field once into a local. The shared state
 * is the phone number, the list from the last successful retrieval, and the current view.
 * buildGroupService and setLogger must run before any request. Each request returns silently when
 * the phone number is empty or activation is missing.
 */
package dk.dravavia.swanmobile.group;

import android.text.TextUtils;

import dk.dravavia.swanmobile.core.Presenter;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.network.BasicAuthOkHttpClient;
import dk.dravavia.swanmobile.network.GroupService;
import dk.dravavia.swanmobile.status.StatusPresenter;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GroupsPresenter implements Presenter<GroupsView> {

    private static final String TAG = "GroupsPresenter";

    /**
     * The builder is kept so buildGroupService can set a new base URL. Callbacks come from a
     * single-thread executor, and Gson converts the bodies.
     */
    private final Retrofit.Builder retrofitBuilder = new Retrofit.Builder().client(BasicAuthOkHttpClient.create())
            .callbackExecutor(Executors.newSingleThreadExecutor())
            .addConverterFactory(GsonConverterFactory.create());

    private GroupService groupService;
    private GroupsView   view;
    private Logger       logger;

    private String       phoneNumber;
    /**
     * Holds the list from the last successful retrieval; subscribe and unsubscribe send it as
     * their request body.
     */
    private List<Group> groups;

    @Override
    public void onViewAttached(GroupsView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        this.view = null;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void buildGroupService(String baseUrl) {
        // Each call replaces the service on the shared builder, so later requests go to the newest
        // base URL.
        retrofitBuilder.baseUrl(baseUrl);
        groupService = retrofitBuilder.build().create(GroupService.class);
    }

    public void retrieveGroups() {
        // An empty or null number, or missing activation, ends the call with no request, no log
        // and no view update.
        if (TextUtils.isEmpty(phoneNumber) || !StatusPresenter.hasActivated()) {
            return;
        }

        logger.logInfoAsync(TAG, String.format(Locale.ENGLISH, "retrieving groups: %s", phoneNumber));
        groupService.retrieveAllGroups(phoneNumber).enqueue(new Callback<List<Group>>() {
            @Override
            public void onResponse(final Call<List<Group>> call, final Response<List<Group>> response) {
                // Read once: onViewDetached may clear the field on the main thread meanwhile.
                final GroupsView view = GroupsPresenter.this.view;
                if (response.isSuccessful()) {
                    // The list is stored even when the body is null, but only a non-null list is
                    // shown.
                    groups = response.body();
                    if (view != null && groups != null) {
                        view.display(groups);
                    }

                    logger.logInfoAsync(TAG, "successfull group retrieval");
                } else {
                    if (view != null) {
                        view.displayServerError();
                    }

                    logger.logInfoAsync(TAG, "unsuccessfull group retrieval");
                }
            }

            @Override
            public void onFailure(final Call<List<Group>> call, final Throwable t) {
                final GroupsView view = GroupsPresenter.this.view;
                if (view != null) {
                    view.displayNetworkError();
                }

                logger.logErrorAsync(TAG, "group retrieval failure", t);
            }
        });
    }

    public void subscribe(final Group group) {
        if (TextUtils.isEmpty(phoneNumber) || !StatusPresenter.hasActivated()) {
            return;
        }

        logger.logInfoAsync(TAG, String
                .format(Locale.ENGLISH, "subscribing to group: %s %s", group.getName(), phoneNumber));
        // The request body is the stored list; the group argument is used for the log line and for
        // the flag update on success.
        groupService.subscribe(phoneNumber, groups).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call,
                                   final Response<ResponseBody> response) {
                final GroupsView view = GroupsPresenter.this.view;
                if (response.isSuccessful()) {
                    // The flag changes only after the server accepts the request, so a failed or
                    // rejected request leaves the group's state unchanged.
                    group.setSubscribed(true);
                    if (view != null) {
                        view.displaySubscribed(group);
                    }

                    logger.logInfoAsync(TAG, "successful subscription to group");
                } else {
                    if (view != null) {
                        view.displayServerError();
                    }

                    logger.logInfoAsync(TAG, "unsuccessful subscription to group");
                }
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                final GroupsView view = GroupsPresenter.this.view;
                if (view != null) {
                    view.displayNetworkError();
                }

                logger.logErrorAsync(TAG, "subscribing to  group failure", t);
            }
        });
    }

    public void unsubscribe(final Group group) {
        if (TextUtils.isEmpty(phoneNumber) || !StatusPresenter.hasActivated()) {
            return;
        }

        logger.logInfoAsync(TAG, String
                .format(Locale.ENGLISH, "unsubscribing to group: %s %s", group.getName(), phoneNumber));
        groupService.unsubscribe(phoneNumber, groups).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call,
                                   final Response<ResponseBody> response) {
                final GroupsView view = GroupsPresenter.this.view;
                if (response.isSuccessful()) {
                    // As with subscribing, the flag is cleared only on success, and the adapter
                    // row is refreshed from it afterwards.
                    group.setSubscribed(false);
                    if (view != null) {
                        view.displayUnsubscribed(group);
                    }

                    logger.logInfoAsync(TAG, "successful unsubscription to group");
                } else {
                    if (view != null) {
                        view.displayServerError();
                    }

                    logger.logInfoAsync(TAG, "unsuccessful unsubscription to group");
                }
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                final GroupsView view = GroupsPresenter.this.view;
                if (view != null) {
                    // With no response, the group keeps its previous flag and the user sees the
                    // network error.
                    view.displayNetworkError();
                }

                logger.logErrorAsync(TAG, "unsubscribing to  group failure", t);
            }
        });
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * This only informs the user; the request methods do not depend on it, because they make the
     * same activation check themselves.
     */
    public void checkActivation() {
        if (!StatusPresenter.hasActivated()) {
            final GroupsView view = this.view;
            if (view != null) {
                view.displayActivationMessage();
            }
        }
    }
}
