/*
 * Gson model of one event type, pairing an id with type_name. Because id is an Integer, a missing
 * id stays null.
 */
package main.java.com.selvavia._new_ui._server_api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseData_FestivalTypes {

    @SerializedName("id")
    @Expose
    public Integer id;

    @SerializedName("type_name")
    @Expose
    public String type_name;



}
