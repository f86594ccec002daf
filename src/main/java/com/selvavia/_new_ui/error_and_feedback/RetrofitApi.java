/*
 * Builds the error-report and feedback requests declared in APICalls, runs them asynchronously and
 * reports the outcome through AsyncListener. Both errorReport and feedback read the stored email,
 * full name and phone from Settings, add the package name as source and hand the Call to execute;
 * feedback also turns each attachment Bundle into a multipart file part. execute calls onStart and
 * enqueues the call. On either a response or a failure it calls onFinish and then onResult, where
 * success means the body parsed by Http.Response reports success. Exceptions in the builders are
 * printed and not passed on.
 */
package main.java.com.selvavia._new_ui.error_and_feedback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui._server_api.RetrofitApiClass;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitApi {

    /**
     * The call order is onStart, then onFinish, then onResult; if building the request throws,
     * none of them runs.
     */
    public interface AsyncListener {
        void onStart();

        void onResult(boolean success);

        void onFinish();
    }

    /**
     * Each call asks RetrofitApiClass for a Retrofit instance bound to BASE_URL and creates an
     * APICalls implementation from it.
     */
    public static APICalls getApi() {
        return RetrofitApiClass.getWith(APICalls.BASE_URL).create(APICalls.class);
    }

    public static void errorReport(Context context, String feedback, final AsyncListener listener) {
        try {
            Settings mSettings = new Settings(context, ActivityEx.Db);
            Call<ResponseBody> req;
            // Username and password are sent as "0", and "" is passed as the default for each
            // profile setting.
            req = RetrofitApi.getApi().error("0", "0",
                    mSettings.getSetting("P_EMAIL", ""),
                    mSettings.getSetting("P_FULLNAME", ""),
                    mSettings.getSetting("P_PHONE", ""),
                    context.getPackageName(),
                    feedback
            );
            execute(context, req, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void feedback(Context context, String feedback, ArrayList<Bundle> arr, final AsyncListener listener) {
        MultipartBody.Part[] parts = null;
        try {
            if (arr != null) {
                // There is one part per Bundle; a null list leaves parts null.
                parts = new MultipartBody.Part[arr.size()];
                int pos = 0;
                for (Bundle b : arr) {
                    // Each Bundle must hold a FILE path. OkHttp reads a file body only when it
                    // writes the request, so the file must still exist at upload time.
                    File file = new File(b.getString("FILE"));
                    RequestBody fBody = RequestBody.create(MediaType.parse("*/*"), file);
                    // Every file goes under the same form field name, attachments, with its own
                    // file name.
                    parts[pos] = MultipartBody.Part.createFormData("attachments", file.getName(), fBody);
                    pos++;
                }
            }
            Settings mSettings = new Settings(context, ActivityEx.Db);
            Call<ResponseBody> req;
            req = RetrofitApi.getApi().feedback(
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), "0"),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), "0"),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), mSettings.getSetting("P_EMAIL", "")),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), mSettings.getSetting("P_FULLNAME", "")),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), mSettings.getSetting("P_PHONE", "")),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), context.getPackageName()),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), feedback),
                    parts
            );
            execute(context, req, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void execute(Context context, Call<ResponseBody> call, final AsyncListener asyncListener) {
        try {
            // onStart runs synchronously on the caller's thread, before the call is queued.
            if (asyncListener != null)
                asyncListener.onStart();
            // Retrofit on Android delivers these callbacks on the main thread, which the toast and
            // the listeners' view updates rely on.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    boolean success = false;
                    try {
                        ResponseBody body = response.body();
                        // string() reads the whole body. A missing or empty body leaves success
                        // false, and so does a parse exception.
                        String jString = body != null ? body.string() : null;
                        if (!TextUtils.isEmpty(jString)) {
                            Http.Response rsp = new Http.Response(jString);
                            success = rsp.success();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Always release the UI, even when the server sent no usable answer.
                    try {
                        if (asyncListener != null) {
                            asyncListener.onFinish();
                            // onFinish comes first so the controls are enabled again before
                            // onResult may finish the activity.
                            asyncListener.onResult(success);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The empty-string prefix turns a null message into the text null.
                    Toast.makeText(context, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    if (asyncListener != null) {
                        asyncListener.onFinish();
                        asyncListener.onResult(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
