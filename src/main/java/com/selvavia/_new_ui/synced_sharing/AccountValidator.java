/*
 * Checks a batch of phone numbers against the server and returns the outcome through a callback
 * interface. MobileValidator is an AsyncTask with three steps. validate stores the numbers and
 * starts it, and doInBackground sends a request carrying action, subAction and the encoded
 * numbers. generateResult turns the JSON reply into one ContentValues row per entry, holding
 * NUMBER, FCM_TOKEN and HAS_ACCOUNT. onPostExecute then passes either those rows or an error
 * message to the AfterValidate listener on the UI thread. The rows and the error text are fields
 * written in the background step and read afterwards.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountValidator {

    private static final String TAG = AccountValidator.class.getSimpleName();

    public static class SharedInfo {
        public boolean isShared = false;
        public int shareStatus = 0;

        public SharedInfo() {
        }
    }

    public interface AfterValidate {
        void onResult(ArrayList<ContentValues> valuesArrayList);

        void onResult(String mobile, String fcmToken, boolean result);

        void onError(String errMessage);
    }

    public static class MobileValidator extends AsyncTask<Void, Void, String> {
        private AfterValidate mAfterValidate;
        private String mobileNumbers;
        private ArrayList<ContentValues> mResultValues;
        /**
         * Empty means no error; onPostExecute uses it to choose between onError and the result
         * callbacks.
         */
        private String mError = "";

        public MobileValidator(){}

        public MobileValidator(String strNumbers, AfterValidate listener){
            this.mobileNumbers = strNumbers;
            this.mAfterValidate = listener;
        }

        public MobileValidator setValidator(AfterValidate listener){
            this.mAfterValidate = listener;
            return  this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mError = "";
        }

        @Override
        protected String doInBackground(Void... voids) {
            String url;
            try {
                //server
                Http.Params params = Http.getParams();
                params.add("action", "scribble");
                params.add("subAction", "validateAccounts");
                // Uri.encode escapes reserved characters, such as the ';' the share screen puts
                // between numbers.
                params.add("numbers", Uri.encode(mobileNumbers));
                url = params.toString();

                //get JSON response
                String strResult = Http.fetchStr(url);

                //prepare result
                generateResult(strResult);
                return strResult;
            } catch (Exception e) {
                // A failed fetch is only logged, so mResultValues can stay null with mError empty,
                // which onPostExecute reports as "No Result Received".
                Log.d("MobileValidator.bg", e.toString());
            }
            return null;
        }

        /**
         * Resets both fields, then fills mResultValues only when the reply parses and its status
         * is exactly "success"; otherwise mError holds the reason. Example:
         * {"status":"success","data":[{"number":"x","fcm_token":"t","valid":"true"}]} gives one
         * row with HAS_ACCOUNT true; any valid value other than the string "true" gives false.
         */
        private void generateResult(String strRes) {
            mError = "";
            mResultValues = new ArrayList<>();

            //prepare JSON object
            try {
                JSONObject objResult = Http.getJSON(strRes);
                if(objResult == null){
                    mError = "Error: " + strRes;
                    return;
                }
                if(!objResult.has("status") || !TextUtils.equals(objResult.getString("status"), "success")){
                    mError = "Error: Invalid Response";
                    return;
                }

                JSONArray array = objResult.getJSONArray("data");
                if(array != null){
                    for(int i = 0; i < array.length(); i++){
                        JSONObject object = array.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("NUMBER", object.getString("number"));
                        values.put("FCM_TOKEN", object.getString("fcm_token"));
                        values.put("HAS_ACCOUNT", TextUtils.equals(object.getString("valid"), "true"));
                        mResultValues.add(values);
                    }
                }
            } catch (Exception e){
                // A malformed entry stops the loop; rows added before it are kept and mError stays
                // empty, so they are still delivered as a result.
                e.printStackTrace();
                Log.d("MobileValidator.bg", e.toString());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(mAfterValidate != null) {
                if(TextUtils.isEmpty(mError)){
                    // An empty data array and a fetch that never produced rows both end here as an
                    // error, not as an empty result.
                    if(mResultValues == null || mResultValues.size() == 0){
                        mAfterValidate.onError("No Result Received");
                    } else {
                        mAfterValidate.onResult(mResultValues);
                        // The single-number callback gets only the first row, after the full list
                        // has been delivered.
                        mAfterValidate.onResult(
                                mResultValues.get(0).getAsString("NUMBER"),
                                mResultValues.get(0).getAsString("FCM_TOKEN"),
                                mResultValues.get(0).getAsBoolean("HAS_ACCOUNT")
                        );
                    }
                } else {
                    mAfterValidate.onError(mError);
                }
            }
        }

        public void validate(String strNumbers){
            this.mobileNumbers = strNumbers;
            // A fresh single-thread executor runs this one task; shutdown lets it finish but
            // accepts nothing more. An AsyncTask instance can execute only once, so each
            // MobileValidator supports a single validate call.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            executor.shutdown();
        }


    }

}
