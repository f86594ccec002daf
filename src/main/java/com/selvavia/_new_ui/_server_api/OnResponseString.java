/*
 * Callback that receives a success flag and the raw response text.
 */
package main.java.com.selvavia._new_ui._server_api;

public interface OnResponseString {

    public void onResponse(boolean isSuccess, String response);


}
