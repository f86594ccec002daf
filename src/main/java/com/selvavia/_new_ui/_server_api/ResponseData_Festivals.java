/*
 * Gson model of one festival entry. Every field except id is a String, so dates and times arrive
 * as text and are not parsed or checked here.
 */
package main.java.com.selvavia._new_ui._server_api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseData_Festivals {

    @SerializedName("id")
    @Expose
    public Integer id;

    @SerializedName("event_title")
    @Expose
    public String event_title;

    @SerializedName("event_details")
    @Expose
    public String event_details;

    @SerializedName("event_from")
    @Expose
    public String event_from;

    @SerializedName("event_to")
    @Expose
    public String event_to;

    @SerializedName("event_time_from")
    @Expose
    public String event_time_from;

    @SerializedName("event_time_to")
    @Expose
    public String event_time_to;

    @SerializedName("place_name")
    @Expose
    public String place_name;

    /**
     * A single string, unlike the event_types list in the combined festivals-and-greetings reply.
     */
    @SerializedName("event_types")
    @Expose
    public String event_types;

    @SerializedName("group_name")
    @Expose
    public String group_name;

}
