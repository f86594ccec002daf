package main.java.com.selvavia._new_ui._server_api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitApiClass {

    /**
     * Builds a new OkHttp client on every call. Connect waits 10 s, read 20 s, write 60 s.
     * Retrofit rejects a base URL that does not end in '/'. Callbacks run on the main thread, as
     * Retrofit runs them by default on Android (elsewhere, such as under Robolectric, it would
     * run them on OkHttp's threads).
     */
    public static Retrofit getWith(String hostName) {
        return new Retrofit.Builder()
                .baseUrl(hostName)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .client(new OkHttpClient()
                        .newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }


    public static Retrofit getTP() {
        return getWith(Api_Calls_TourismPundit.BASE_URL);
    }

    public static Retrofit getJA() {
        return getWith(Http.address("https://server.example/app/"));
    }


    // Splits a URL into the scheme and host (up to and including the first '/') and the remaining path.
    public static String[] extractHostAndUrl(String hostAndUrl) {

        String host = "";

        if (hostAndUrl.startsWith("https://")) {
            hostAndUrl = hostAndUrl.substring(8);
            host = "https://";
        } else if (hostAndUrl.startsWith("http://")) {
            hostAndUrl = hostAndUrl.substring(7);
            host = "http://";
        }

        String arr[] = new String[2];

        if (hostAndUrl.contains("/")) {

            int ind = hostAndUrl.indexOf("/") + 1;

            arr[0] = host + hostAndUrl.substring(0, ind);
            arr[1] = hostAndUrl.substring(ind);

        } else {
            arr[0] = host + hostAndUrl;
            arr[1] = "";
        }

        return arr;
    }


}
