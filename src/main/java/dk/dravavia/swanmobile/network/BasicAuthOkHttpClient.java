package dk.dravavia.swanmobile.network;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * Builds the OkHttpClient for every Retrofit service: each request carries an HTTP Basic
 * Authorization header.
 */
public final class BasicAuthOkHttpClient {

    /**
     * The user name and password pair the API bridge expects.
     */
    public static final String USERNAME = "mobile";
    public static final String PASSWORD = "bridge";

    private BasicAuthOkHttpClient() {
    }

    public static OkHttpClient create() {
        final String credentials = Credentials.basic(USERNAME, PASSWORD);

        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", credentials)
                        .build()))
                .build();
    }
}
