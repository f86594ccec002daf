/*
 * Retrofit service that takes the URL on each call, either absolute or relative to the base URL,
 * and returns the body unconverted.
 */
package main.java.com.selvavia._new_ui._server_api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface Api_Calls_Custom {

    @POST
    Call<ResponseBody> post(@Url String url);

    @GET
    Call<ResponseBody> get(@Url String url);

}
