/*
 * Template record that Gson fills from the templates endpoint. Its private fields sit behind
 * getters and setters whose names differ from the JSON keys. Gson writes the fields by reflection
 * and does not go through the constructor or the setters. The constructor therefore only serves
 * code that builds a template directly.
 */
package main.java.com.selvavia._new_ui._server_api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseData_Templates {

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("message_subject")
    @Expose
    private String message_subject;

    @SerializedName("message_text")
    @Expose
    private String message_text;

    /**
     * SerializedName fixes the JSON key as template_typ, so the field and its accessors can be
     * renamed without breaking parsing.
     */
    @SerializedName("template_typ")
    @Expose
    private String template_typ;

    /**
     * Greeting and festival are nullable Integers. The constructor fills them from greetingId and
     * festivalId.
     */
    @SerializedName("greeting")
    @Expose
    private Integer greeting;

    @SerializedName("festival")
    @Expose
    private Integer festival;

    @SerializedName("version_no")
    @Expose
    private Integer version_no;

    /**
     * Because id is a primitive int here, passing a null Integer throws on unboxing. The other
     * numeric arguments accept null.
     */
    public ResponseData_Templates(int id, String name, String subject, String message, String templateType,
                                  Integer greetingId, Integer festivalId, Integer version) {

        this.id = id;
        this.name = name;
        this.message_subject = subject;
        this.message_text = message;
        this.template_typ = templateType;
        this.greeting = greetingId;
        this.festival = festivalId;
        this.version_no = version;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessageSubject() {
        return message_subject;
    }

    public void setMessageSubject(String message_subject) {
        this.message_subject = message_subject;
    }

    public String getMessageText() {
        return message_text;
    }

    public void setMessageText(String message_text) {
        this.message_text = message_text;
    }

    public String getTemplateType() {
        return template_typ;
    }

    public void setTemplateType(String template_typ) {
        this.template_typ = template_typ;
    }


    public Integer getGreeting() {
        return greeting;
    }

    public void setGreeting(Integer greeting) {
        this.greeting = greeting;
    }

    public Integer getFestival() {
        return festival;
    }

    public void setFestival(Integer festival) {
        this.festival = festival;
    }

    /**
     * Returns null when the reply had no version_no.
     */
    public Integer getVersionNo() {
        return version_no;
    }

    public void setVersionNo(Integer version_no) {
        this.version_no = version_no;
    }
}
