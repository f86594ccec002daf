package main.java.com.selvavia._new_ui._server_api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One greeting template of the festivals_and_greetings reply, with its e-mail and SMS texts.
 */
public class ResponseData_Greetings {

    @SerializedName("id")
    @Expose
    public Integer id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("email_subject")
    @Expose
    public String email_subject;

    @SerializedName("email_body")
    @Expose
    public String email_body;

    @SerializedName("sms_message")
    @Expose
    public String sms_message;

}
