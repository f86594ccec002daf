/*
 * Gson model of the festivals-and-greetings reply: four lists, each bound to its JSON key. A key
 * missing from the reply leaves its list null, so callers must check before iterating.
 */
package main.java.com.selvavia._new_ui._server_api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseData_FestAndGreets {

    @SerializedName("greetings")
    @Expose
    public List<ResponseData_Greetings> greetings;

    @SerializedName("festivals")
    @Expose
    public List<ResponseData_Festivals> festivals;

    @SerializedName("event_types")
    @Expose
    public List<ResponseData_FestivalTypes> event_types;

    @SerializedName("event_groups")
    @Expose
    public List<ResponseData_FestivalGroups> event_groups;

}
