package main.java.com.selvavia._new_ui._server_api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * GET calls to a full URL through Retrofit (Api_Calls_Custom on RetrofitApiClass.getWith the URL's
 * host). Results come back on the main thread. LAST_ERROR holds the reason of the last failure;
 * setting ABORT_RUNNING_CALL stops a running download.
 */
public class RetrofitCalls {
    public static String LAST_ERROR = "";
    public static volatile boolean ABORT_RUNNING_CALL = false;

    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface RetrofitResponseHandler {
        void onSuccess(ResponseBody response);

        void onFailure(String message);
    }

    /**
     * Splits the URL into the host Retrofit is built on (which must end in '/') and the rest.
     */
    private static Call<ResponseBody> newGetCall(String fullUrl) {
        String[] hostAndUrl = RetrofitApiClass.extractHostAndUrl(fullUrl);
        String host = hostAndUrl[0].endsWith("/") ? hostAndUrl[0] : hostAndUrl[0] + "/";
        return RetrofitApiClass.getWith(host).create(Api_Calls_Custom.class).get(hostAndUrl[1]);
    }

    /**
     * onSuccess gets the body of a 2xx reply; anything else calls onFailure with the reason.
     */
    public static void get(String fullUrl, final RetrofitResponseHandler handler) {
        try {
            newGetCall(fullUrl).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        LAST_ERROR = "";
                        if (handler != null) handler.onSuccess(response.body());
                    } else {
                        LAST_ERROR = response.code() + " " + response.message();
                        if (handler != null) handler.onFailure(LAST_ERROR);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LAST_ERROR = String.valueOf(t.getMessage());
                    if (handler != null) handler.onFailure(LAST_ERROR);
                }
            });
        } catch (Exception e) {
            // A malformed URL fails before any call is made.
            LAST_ERROR = String.valueOf(e.getMessage());
            if (handler != null) mMainHandler.post(() -> handler.onFailure(LAST_ERROR));
        }
    }

    /**
     * The reply parsed as a JSON object; false and null when the call fails or the reply is not
     * a JSON object.
     */
    public static void getJSON(String url, final OnResponseJSON onResponse) {
        get(url, new RetrofitResponseHandler() {
            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject object;
                try {
                    object = new JSONObject(response.string());
                } catch (Exception e) {
                    LAST_ERROR = String.valueOf(e.getMessage());
                    if (onResponse != null) onResponse.onResponse(false, null);
                    return;
                }
                if (onResponse != null) onResponse.onResponse(true, object);
            }

            @Override
            public void onFailure(String message) {
                if (onResponse != null) onResponse.onResponse(false, null);
            }
        });
    }

    /**
     * Downloads url into outputFile on a background thread, reporting progress. An abort or a
     * failure deletes the partial file and reports false.
     */
    public static void downloadUrl(final String url, final File outputFile, final OnResponseDownload onResponse) {
        ABORT_RUNNING_CALL = false;
        new Thread(() -> {
            boolean success = false;
            try {
                Response<ResponseBody> response = newGetCall(url).execute();
                if (!response.isSuccessful() || response.body() == null) {
                    LAST_ERROR = response.code() + " " + response.message();
                } else {
                    final long total = response.body().contentLength();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(outputFile)) {
                        byte[] buffer = new byte[8192];
                        long received = 0;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            if (ABORT_RUNNING_CALL) {
                                LAST_ERROR = "Aborted";
                                break;
                            }
                            out.write(buffer, 0, read);
                            received += read;
                            final long soFar = received;
                            if (onResponse != null) mMainHandler.post(() -> onResponse.onProgress(soFar, total));
                        }
                        success = !ABORT_RUNNING_CALL;
                    }
                    if (success) LAST_ERROR = "";
                }
            } catch (Exception e) {
                LAST_ERROR = String.valueOf(e.getMessage());
                Log.e("RetrofitCalls.downloadUrl", LAST_ERROR);
            }
            if (!success && outputFile.exists()) //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            final boolean result = success;
            if (onResponse != null) mMainHandler.post(() -> onResponse.onResponse(result, outputFile));
        }).start();
    }
}
