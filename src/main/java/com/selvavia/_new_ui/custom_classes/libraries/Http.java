/*
 * Wraps the app's server traffic along with a few Android network and cursor helpers. Params
 * collects typed values and renders them either as a multipart body or as an "&key=value" query
 * string. submitMultiData, submitMultiDataEx and fetchUrl build an HttpPost from one of the
 * address constants and pass it to connect, which runs it on a fresh CustomHttpsClient and returns
 * the body text, or "" on failure. Response then reads that text either as JSON with result, msg
 * and data keys or as plain "code:message" text. saveUrl and saveHttpsUrl copy a remote file to
 * disk, and saveHttpsUrl reports progress through ProgressListener.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Http {

    public static String HTTP_ADDRESS_JA = "http://kidsapp.example";

    public static String HTTP_ADDRESS_MM = "http://parentsapp.example";

    // store address
    public static String HTTP_STORE = address("https://vendor.example/kidsapp/store/mobile.html");

    // main api address
    public static String HTTP_ADDRESS = address("https://vendor.example/kidsapp/mobile.html");

    /**
     * Like the two constants above, these go through address only once, when the class is first
     * loaded, so a "server" property set after that does not change them.
     */
    public static String HTTP_ADDRESS_L = address("https://vendor.example/kidsapp/get_lullabies.html");
    public static String HTTP_ADDRESS_P = address("https://vendor.example/kidsapp/get_prayers.html");
    public static String HTTP_ADDRESS_MILESTONE = address("https://vendor.example/kidsapp/milestones.html");
    public static String HTTP_AVATAR = address("https://vendor.example/kidsapp/assets/avatar/");

    /**
     * The address as written, or, when the "server" setting (a Java system property such as
     * http://127.0.0.1:8080) is given, its path on that server's scheme, host and port.
     */
    public static String address(String url) {
        String server = System.getProperty("server");
        if (server == null || server.isEmpty()) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Shows a short "No Internet Connection" toast and returns false when no network is connected.
     * An exception is logged and also yields false.
     */
    public static boolean checkConnection(Context context) {
        try {
            if (!isConnectingToInternet(context)) {
                Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.d("NetMan_checkConnection", e.toString());
        } return false;
    }

    /**
     * Checks only the active default network and returns false when there is none.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectingToInternet(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED)
                            return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("isConnectingToInternet", e.toString());
        }return false;
    }

    // converts every row of the cursor into a ContentValues entry
    public static ArrayList<ContentValues> cursorToContentValuesList(Cursor cursor) {
        ArrayList<ContentValues> arr = new ArrayList<>();
        // Iteration starts from the cursor's current position, so a fresh cursor, positioned
        // before the first row, yields every row. The cursor is left open for the caller to close.
        if (cursor == null || cursor.getCount()==0 ) return arr;
        while(cursor.moveToNext()) {
            arr.add(cursorToContentValues(cursor));
        } return arr;
    }

    /**
     * Reads the row at the cursor's current position, keyed by column name, so when two columns
     * share a name only the later value is kept.
     */
    public static ContentValues cursorToContentValues(Cursor cursor) {
        ContentValues Values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Anything other than null, integer or float is read as a string. Nulls become "" and
            // every value is stored as a String.
            switch (cursor.getType(i)) { // no blob for now
                case Cursor.FIELD_TYPE_NULL: Values.put(cursor.getColumnName(i), ""); break;
                case Cursor.FIELD_TYPE_INTEGER: Values.put(cursor.getColumnName(i), String.valueOf(cursor.getLong(i))); break;
                // Going through BigDecimal keeps the text short and non-scientific: 2.50 gives
                // "2.5", 3.0 gives "3", and 1.0E-7 gives "0.0000001".
                case Cursor.FIELD_TYPE_FLOAT: Values.put(cursor.getColumnName(i), BigDecimal.valueOf(cursor.getDouble(i)).stripTrailingZeros().toPlainString()); break;
                default: Values.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }return Values;
    }

    /**
     * Parses a server reply once, in the constructor. jResponse is null whenever the text is not a
     * JSON object, and the accessors then fall back to reading mResponse as plain "code:message"
     * text.
     */
    public static class Response {
        private JSONObject jResponse;
        private final String mResponse;

        public Response(String response) {
            // Null becomes "", which fails JSON parsing, so an empty reply is handled on the
            // plain-text path.
            if (TextUtils.isEmpty(response)) response = "";
            jResponse = getJSON(mResponse = response);
        }

        /**
         * Plain text counts as success when it is "success" in any letter case or starts with
         * "success:", so "Success: saved" passes. A JSON reply needs its result to be exactly
         * "success" (case-sensitive), and a JSON object without a result key is never a success.
         */
        public boolean success() {
            boolean success = false;
            try {
                if (jResponse == null) {
                    return TextUtils.equals("success", mResponse.toLowerCase())
                            || mResponse.toLowerCase().startsWith("success:");
                } else if (jResponse.has("result")) {
                    return TextUtils.equals("success", jResponse.getString("result"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } return success;
        }

        /**
         * True only for a JSON reply whose result is exactly "old_version"; plain-text replies
         * always give false.
         */
        public boolean old_version() {
            try {
                if (success()) {
                    return false;
                } else if (jResponse == null || !jResponse.has("result")) {
                    return false;
                } else return TextUtils.equals("old_version", jResponse.getString("result"));
            } catch (Exception e) {
                e.printStackTrace(); return false;
            }
        }

        /**
         * Returns the failure code: "" on success, otherwise the JSON result. For plain text it is
         * the part before the first colon, so "denied:Not allowed" gives "denied", and text
         * without a colon is returned whole.
         */
        public String error() {
            try {
                if (success()) {
                    return "";
                } else if (jResponse == null || !jResponse.has("result")) {
                    return mResponse.contains(":")
                            ? mResponse.split(":")[0]
                            : mResponse;
                }
                return jResponse.getString("result");
            } catch (Exception e) {
                e.printStackTrace();
            } return "";
        }

        /**
         * Does not consult success(). A JSON msg wins; otherwise, for plain text, it takes the
         * piece after the first colon, so "denied:Not allowed" gives "Not allowed" and "a:b:c"
         * gives "b". An empty result, such as from an empty reply, becomes "Connection Error(1)".
         */
        public String message() {
            try {
                String msg;
                if (jResponse == null || !jResponse.has("msg")) {
                    msg = mResponse.contains(":")
                            ? mResponse.split(":")[1]
                            : mResponse;
                } else msg = jResponse.getString("msg");

                return TextUtils.isEmpty(msg)
                        ? "Connection Error(1)" : msg;
            } catch (Exception e) {
                e.printStackTrace();
            } return "Unknown Error(e)";
        }

        /**
         * Joins the code and message with ": " when there is a code, so "denied:Not allowed" gives
         * "denied: Not allowed". With no code, only the message is returned, which means a plain
         * "success" reply yields "success" rather than "".
         */
        public String errorMessage() {
            try {
                String error = error();
                String joint = TextUtils.isEmpty(error) ? "" : ": ";
                String combined = error + joint + message();

                return TextUtils.equals(combined, ": ") ? "" : combined;
            } catch (Exception e) {
                e.printStackTrace();
            } return "";
        }

        /**
         * The nested data object of a JSON reply. It is null for plain text, when there is no data
         * key, or when data is not an object, because getJSONObject throws and the exception is
         * caught.
         */
        public JSONObject data() {
            try {
                if (jResponse == null || !jResponse.has("data")) return null;
                return jResponse.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            } return null;
        }

        /**
         * The parsed reply, or null for plain text.
         */
        public JSONObject get() {
            return jResponse;
        }
    }

    /**
     * True only when the text parses as a JSON object that contains a status key; any parse error,
     * including null input, gives false.
     */
    public static boolean tryToJSON(String json) {
        try {
            return new JSONObject(json).has("status");
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Returns null for text that is not a JSON object, such as plain "success" or "".
     */
    public static JSONObject getJSON(String str) {
        try {
            return new JSONObject(str);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs the request on a new client whose connection manager is shut down in finally, so no
     * connections outlive the call. Lines of the body are appended without separators, so "a\nb"
     * comes back as "ab". Any failure, from sending to reading, is logged and returns "", which
     * Response handles like an empty reply.
     */
    public static String connect(HttpPost post) {
        CustomHttpsClient client = null;
        try {
            client = new CustomHttpsClient();

            HttpParams httpParameters = new BasicHttpParams();
            // Milliseconds: 30 s to establish the connection and 50 s of silence between reads
            // before the request fails.
            int timeout = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            int socketTimeout = 50000;
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
            client.setParams(httpParameters);

            InputStream inputStream = null;
            String result;
            // make POST request to the given URL
            try {
                // Any failure here, including a response with no entity, returns "" before reading
                // starts.
                HttpResponse httpResponse = client.execute(post);
                // receive response as inputStream
                inputStream = httpResponse.getEntity().getContent();
            } catch (Exception e) {
                Log.d("Http.connect.execute", e.toString());
                return "";
            }

            // convert inputstream to string
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                } inputStream.close();
                result = builder.toString();
            } catch (Exception e) {
                Log.d("Http.connect.response", e.toString());
                return "";
            } finally {
                try {
                    // Runs on both outcomes. On success the stream was already closed, and an
                    // error from closing it again is ignored.
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }

            return result;
        } catch(Exception e){
            Log.d("Http.connect", e.toString());
        } finally {
            if (client != null) client.getConnectionManager().shutdown();
        } return "";

    }

    public static String submitMultiData(MultipartEntity entity, String toUrl) {
        try {
            // toUrl becomes the query string on the main API address, while the values travel in
            // the multipart body set below.
            HttpPost post = new HttpPost(HTTP_ADDRESS + "?" + toUrl);
            post.setEntity(entity); // create a multipart request

            return connect(post);

        } catch(Exception e) {
            Log.d("HTTP.submitMultiData", e.toString());
        } return "";
    }

    public static String submitMultiDataEx(MultipartEntity entity, String toUrl) {
        try {
            // Same flow as submitMultiData but against the store address, and failures are logged
            // under the same tag.
            HttpPost post = new HttpPost(HTTP_STORE + "?" + toUrl);
            post.setEntity(entity); // create a multipart request

            return connect(post);

        } catch(Exception e) {
            Log.d("HTTP.submitMultiData", e.toString());
        } return "";
    }

    public  static String fetchUrl(String url, String postData) {
        try {
            // The data goes only into the query string and the POST has no body, so an empty
            // postData leaves the URL ending in "?".
            HttpPost httpPost = new HttpPost(url + "?" + postData);
            return connect(httpPost);
        } catch (Exception e) {
            Log.d("Http.fetchUrl", e.toString());
        } return "";
    }

    public static String fetchStr(String postData) {
        try {
            // Posts to the main API address.
            return fetchUrl(HTTP_ADDRESS, postData);
        } catch (Exception e) {
            Log.d("Http.fetchStr", e.toString());
        } return "";
    }

    public static JSONObject fetchJSONEx(String url) {
        try {
            // An empty or non-JSON reply, including the "" that connect returns on failure, makes
            // the JSONObject constructor throw, so the result is null.
            return new JSONObject(fetchUrl(url, ""));
        } catch (Exception e) {
            Log.d("Http.fetchJSONEx", e.toString());
        } return null;
    }

    /**
     * Starts a chainable builder, e.g. getParams().add("a", 1).add("b", "x y").
     */
    public static Params getParams() {
        return new Params();
    }

    /**
     * Holds typed key/value pairs in a Bundle, so adding a key again replaces its earlier value
     * whatever its type. Both renderings turn every value into text with String.valueOf.
     */
    public static class Params {
        private Bundle mParams;

        Params(){
            mParams = new Bundle();
        }

        /**
         * Each add returns this so that calls chain.
         */
        public Params add(String key, String value) {
            mParams.putString(key, value);
            return this;
        }

        public Params add(String key, int value) {
            mParams.putInt(key, value);
            return this;
        }

        public Params add(String key, boolean value) {
            mParams.putBoolean(key, value);
            return this;
        }

        public Params add(String key, long value) {
            mParams.putLong(key, value);
            return this;
        }

        public Params add(String key, float value) {
            mParams.putFloat(key, value);
            return this;
        }

        public Params add(String key, double value) {
            mParams.putDouble(key, value);
            return this;
        }

        /**
         * Builds one text part per key. A key whose part cannot be built is logged and left out
         * rather than failing the whole entity.
         */
        public MultipartEntity toEntity() {
            MultipartEntity multiPartEntity = new MultipartEntity();

            for (String key : mParams.keySet()) {
                try {
                    StringBody value = new StringBody(String.valueOf(mParams.get(key)));
                    multiPartEntity.addPart(key, value);
                } catch (Exception e) {
                    Log.e("toEntity", e.toString());
                }
            } return multiPartEntity;
        }

        /**
         * Renders "&key=value" for each entry with only the value URI-encoded, so add("q", "a b")
         * gives "&q=a%20b" and an empty builder gives "". The leading "&" is kept, so appending
         * after "?" gives "?&q=a%20b".
         */
        @Override public String toString() {
            String postString = "";

            for (String key : mParams.keySet()) {
                postString +=  "&" + (key + "=" + Uri.encode(String.valueOf(mParams.get(key))));
            } return postString;
        }
    }

    /**
     * Downloads to saveAs and returns true once the copy finishes. The address must be https,
     * because an http URL fails the HttpsURLConnection cast and returns false. Any failure is
     * logged and gives false.
     */
    public static boolean saveUrl(String address, String saveAs) {
        try {
            URL url = new URL(address);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setHostnameVerifier(CustomHttpsClient.getVerifier());
            connection.setDoInput(true);

            connection.connect();

            InputStream input = null;
            OutputStream output = null;
            try {
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(saveAs);

                // Copies in 1 MiB chunks, writing only the count that each read returns.
                byte data[] = new byte[1024 * 1024];
                int count;

                while ((count = input.read(data)) != -1)
                    output.write(data, 0, count);
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();

                return true;
            } finally {
                // Closes the streams when the copy stops early; after a normal copy they are
                // already closed, and any error from closing them again is ignored.
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ignored) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            Log.e("saveUrl", e.toString());
        } return false;
    }

    /**
     * Downloads by POST through CustomHttpsClient with short timeouts: 3 s to connect and 5 s
     * between reads. After each chunk is read it calls listener with the declared length and the
     * running total. Returns true only when the copy finishes, and each failure path returns
     * false. The outer finally closes both streams and shuts down the client.
     */
    public static boolean saveHttpsUrl(String address, String saveAs, ProgressListener listener) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        CustomHttpsClient client = null;
        try {
            HttpPost httpPost = new HttpPost(address);
            client = new CustomHttpsClient();

            HttpParams httpParameters = new BasicHttpParams();
            int timeout = 3000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            int socketTimeout = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
            client.setParams(httpParameters);

            // make POST request to the given URL
            long length;
            try {
                HttpResponse httpResponse = client.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The entity's declared length, negative when the server does not announce one; it
                // is passed to the listener unchanged.
                length = httpEntity.getContentLength();
                // receive response as inputStream
                inputStream = httpEntity.getContent();
            } catch (Exception e) {
                Log.d("Http.connect.execute", e.toString());
                return false;
            }

            // write the response stream to the target file
            if (inputStream != null) {
                try {
                    byte data[] = new byte[1024 * 1024];
                    long total = 0;
                    int count;
                    outputStream = new FileOutputStream(saveAs);
                    while ((count = inputStream.read(data)) != -1) {
                        // total counts the bytes read so far. For a complete download with a known
                        // length, the last call reports total equal to length, and it is reported
                        // before that chunk is written.
                        total += count;
                        if (listener != null)
                            listener.onProgress(length, total);
                        outputStream.write(data, 0, count);
                    } outputStream.flush();
                } catch (Exception e) {
                    Log.d("Http.connect.response", e.toString());
                    return false;
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

            } else {
                // A null content stream counts as a failed download.
                return false;
            }
        } catch (Exception e) {
            Log.d("Http.connect", e.toString());
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (client != null) client.getConnectionManager().shutdown();
        }
        return true;
    }

    /**
     * length is the declared size (negative if unknown) and total is the bytes read so far; it is
     * called on the thread running saveHttpsUrl.
     */
    public interface ProgressListener {
        void onProgress(long length, long total);
    }

    /**
     * A DefaultHttpClient whose https scheme on port 443 uses the platform SSL socket factory with
     * CustomHostnameVerifier set on it. Both connect and saveHttpsUrl create one per request.
     */
    public static class CustomHttpsClient extends DefaultHttpClient {
        public CustomHttpsClient() {
            super();
            SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

            // customized hostname verifier
            factory.setHostnameVerifier((X509HostnameVerifier) getVerifier());

            Scheme httpsScheme = new Scheme("https", factory, 443);
            // Register with client
            getConnectionManager().getSchemeRegistry().register(httpsScheme);
        }

        /**
         * Delegates every check. The session and socket checks use HttpsURLConnection's default
         * verifier, while the certificate and name-list checks use the browser-compatible
         * verifier, which throws SSLException on a mismatch.
         */
        public static class CustomHostnameVerifier implements X509HostnameVerifier {

            @Override
            public boolean verify(String host, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(host, session);
            }

            @Override
            public void verify(String host, X509Certificate cert) throws SSLException {
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);
            }

            @Override
            public void verify(String host, SSLSocket ssl) throws IOException {
                // apply the default hostname check to the socket's session
                if (!verify(host, ssl.getSession()))
                    throw new SSLException("Hostname verification failed: " + host);
            }

            @Override
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);
            }
        }

        /**
         * Returns a new verifier on each call; it has no fields, so any instance behaves the same.
         */
        public static CustomHostnameVerifier getVerifier() {
            return new CustomHostnameVerifier();
        }
    }

}
