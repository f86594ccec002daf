/*
 * Gson model of one event group: an id and a group name, each null when the reply omits it.
 */
package main.java.com.selvavia._new_ui._server_api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseData_FestivalGroups {

    @SerializedName("id")
    @Expose
    public Integer id;

    @SerializedName("group_name")
    @Expose
    public String group_name;

}
