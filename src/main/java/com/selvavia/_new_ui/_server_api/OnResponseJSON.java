/*
 * Callback that receives a success flag and the response parsed as a JSONObject.
 */
package main.java.com.selvavia._new_ui._server_api;

import org.json.JSONObject;

public interface OnResponseJSON {

    public void onResponse(boolean isSuccess, JSONObject response);


}
