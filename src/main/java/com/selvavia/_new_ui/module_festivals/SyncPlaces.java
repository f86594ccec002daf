/*
 * Fetches the list of places from the server and turns each place into a Bundle holding an id, an
 * ltype and a description, keyed by the three FIELD constants. SyncTask.run starts the request on
 * its own single-thread executor, and doInBackground posts get_places and decides whether it
 * succeeded. onPostExecute then either builds the list from the stored JSON and passes it to the
 * AfterSync callback, or shows mResponseMessagae in a toast.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.module_shopping.classes.Store;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncPlaces {
    /**
     * Keys used both to read each JSON place and to store it in its Bundle row, so whoever
     * receives onAfterSync reads rows by these names.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_LTYPE = "ltype";
    public static final String FIELD_DESCRIPTION = "description";

    /**
     * Fetches the list of places from the server and hands it to the callback.
     */
    public static class SyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Receives the rows from onPostExecute on the UI thread; the list is null when the reply
         * had no data object, had an empty places array, or was a plain-text success.
         */
        public interface AfterSync {
            void onAfterSync(ArrayList<Bundle> data);
        }

        private final WeakReference<Context> mContext;
        private final AfterSync mAfter;

        private String mResponse = "";
        /**
         * Text for the failure toast: the part after the first colon of a plain-text reply, or a
         * fixed text when JSON parsing fails; for a JSON reply whose status is not success it
         * stays empty.
         */
        private String mResponseMessagae = "";
        private JSONObject jResponse = null;

        public SyncTask(Context context, AfterSync after) {
            mContext = new WeakReference<Context>(context);
            mAfter = after;
        }

        public void run() {
            //Limit number of parallel processes to 1
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            executor.shutdown();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("action", new StringBody("get_places"));
                mResponse = Http.submitMultiData(multipartEntity, "");

                if (!Http.tryToJSON(mResponse)) {
                    if(mResponse.contains(":")) {
                        mResponseMessagae = mResponse.substring(mResponse.indexOf(":") + 1);
                        if(!mResponse.toLowerCase().startsWith("success"))
                            return false;
                    }
                    else if(!mResponse.toLowerCase().startsWith("success"))
                        return false;
                    // A plain-text success leaves jResponse null, so getPlacesList later hits an
                    // exception and hands null to the callback.
                    return true;
                }

                boolean status = false;
                try {
                    jResponse = new JSONObject(mResponse);
                    status = jResponse.getString("status").equalsIgnoreCase("success");
                } catch (Exception e) {
                    // Only a parse failure sets a message here; a parsed reply with a non-success
                    // status keeps the empty message.
                    mResponseMessagae = "Invalid server response";
                }

                return status;
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Every return path in doInBackground yields a non-null Boolean, so unboxing here is
            // fine.
            if(success) {
                mAfter.onAfterSync(getPlacesList());
            } else {
                Toast.makeText(mContext.get(), mResponseMessagae, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Builds the rows in array order; any exception while reading a place drops the whole list
         * and returns null rather than a partial list.
         */
        private ArrayList<Bundle> getPlacesList(){
            try {
                if(!jResponse.has("data")) return null;
                JSONArray jArrPlaces = jResponse.getJSONObject("data").getJSONArray("places");
                if(jArrPlaces == null || jArrPlaces.length() == 0) return null;

                ArrayList<Bundle> dataList = new ArrayList<>();
                for (int i = 0; i < jArrPlaces.length(); i++) {
                    JSONObject place = jArrPlaces.getJSONObject(i);
                    Bundle row = new Bundle();
                    row.putInt(SyncPlaces.FIELD_ID, Store.getJInt(place, SyncPlaces.FIELD_ID));
                    row.putString(SyncPlaces.FIELD_LTYPE, Store.getJString(place, SyncPlaces.FIELD_LTYPE));
                    row.putString(SyncPlaces.FIELD_DESCRIPTION, Store.getJString(place, SyncPlaces.FIELD_DESCRIPTION));
                    dataList.add(row);
                }

                return dataList;
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

    }
}
