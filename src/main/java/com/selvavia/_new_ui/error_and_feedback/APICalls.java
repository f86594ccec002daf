/*
 * Declares the two Retrofit endpoints for error reports and feedback, which share one server path
 * and differ only in sub_action. RetrofitApi.getApi turns this interface into a working client
 * bound to BASE_URL.
 */
package main.java.com.selvavia._new_ui.error_and_feedback;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface APICalls {
    String BASE_URL = Http.address("https://server.example/app/");

    /**
     * All seven values, the error text included, are sent as URL query parameters of a GET
     * request.
     */
    @GET("crm/api/main.html?xhr=yes&action=errors&sub_action=report")
    Call<ResponseBody> error(@Query("username") String user, @Query("password") String pass, @Query("email") String email, @Query("fullname") String fullname, @Query("phone") String phone, @Query("source") String source, @Query("error_str") String error);

    /**
     * This is a multipart POST: each field travels as a text part, and each picked file travels as
     * a part of its own.
     */
    @Multipart
    @POST("crm/api/main.html?xhr=yes&action=errors&sub_action=feedback")
    Call<ResponseBody> feedback(@Part("username") RequestBody user, @Part("password") RequestBody pass, @Part("email") RequestBody email, @Part("fullname") RequestBody fullname, @Part("phone") RequestBody phone, @Part("source") RequestBody source, @Part("feedback_str") RequestBody feedback, @Part MultipartBody.Part[] files);
}
