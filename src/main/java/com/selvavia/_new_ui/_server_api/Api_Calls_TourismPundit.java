/*
 * Retrofit service for two GET endpoints that resolve against a base URL. Gson turns their replies
 * into the ResponseData models.
 */
package main.java.com.selvavia._new_ui._server_api;

import java.util.List;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Api_Calls_TourismPundit {

    String BASE_URL = Http.address("https://server.example/app/");


    @GET("tourismpundit/festivals_and_greetings")
    Call<ResponseData_FestAndGreets> getFestivalsAndGreetings(@Query("lfilter") String jsonString);

    @GET("tourismpundit/templates")
    Call<List<ResponseData_Templates>> getTemplates(@Query("versionInfo") List<String> versionInfo);

}
