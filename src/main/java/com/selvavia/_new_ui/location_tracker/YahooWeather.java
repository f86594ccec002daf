/*
 * Runs the weather lookup and the icon download off the UI thread and reports back through
 * callbacks. WeatherLoader passes a latitude and longitude to YahooWeatherNew.getWeatherData,
 * asking for Celsius, and then calls the AsyncResponse.onFinish overloads on the UI thread.
 * WeatherIconLoader fetches a condition icon by code through getBitmapfromUrl, then shows it in an
 * ImageView or hands it to a listener. MD5 hex-encodes a digest of a string.
 */
package main.java.com.selvavia._new_ui.location_tracker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.johnnysapp.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class YahooWeather {
    private static final String YAHOO_WEATHER_URL_OLD
            = "https://query.yahooapis.com/v1/public/yql?q="
            + "select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select"
            + "%20woeid%20from%20geo.places(1)%20where%20text%3D%22({lat}%2C{lon})"
            + "%22)&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";
    public static final String DEGREE_CHAR = "\u00B0";
    public static final String FEET_CHAR = "\u2032";
    public static final String INCH_CHAR = "\u2033";

    /**
     * Expects execute(latitude, longitude); only the first two arguments are read.
     */
    public static class WeatherLoader extends AsyncTask<Double, Void, Boolean> {
        public AsyncResponse delegate = null;
        WeatherData weatherData;
        private String set_unit = "C";

        public WeatherLoader(AsyncResponse asyncResponse) {
            this.delegate = asyncResponse;
        }

        @Override
        protected Boolean doInBackground(Double... doubles) {
            this.weatherData = YahooWeatherNew.getWeatherData(this.set_unit, doubles[0], doubles[1]);
            return weatherData != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // On success the delegate first gets a flattened summary, for example city
                // "Mysuru", region "KA" and country "India" become "Mysuru (KA), India". It then
                // gets the whole WeatherData. On failure it gets placeholder values and then null.
                if (result) {
                    String city = weatherData.location_city + " (" + weatherData.location_region + "), " + weatherData.location_country;
                    delegate.onFinish(city,
                            weatherData.condition_temp,
                            weatherData.units_temperature,
                            weatherData.condition_text,
                            weatherData.getDateStr(),
                            "" + weatherData.condition_code
                    );
                    delegate.onFinish(weatherData);
                } else {
                    delegate.onFinish("", 0.0, "C", "no result", "", "32");
                    delegate.onFinish(null);
                }
            } catch (Exception ignored) {
                weatherData = null;
            }
        }
    }


    public static interface OnWeatherIconLoaderListener {
        public void onResult(Bitmap bitmap);
    }

    /**
     * One constructor sets an ImageView and the other a listener, leaving the other field null;
     * onPostExecute uses whichever one is set.
     */
    public static class WeatherIconLoader extends AsyncTask<String, Void, Void> {

        ImageView mImageView;
        OnWeatherIconLoaderListener mListener;
        Bitmap bitmap = null;

        public WeatherIconLoader(ImageView imageView) {
            mImageView = imageView;
            mListener = null;
        }

        public WeatherIconLoader(OnWeatherIconLoaderListener listener) {
            mImageView = null;
            mListener = listener;
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the condition code and becomes the icon's file name. The download
            // blocks, which is why it runs in doInBackground.
            bitmap = getBitmapfromUrl("http://l.yimg.com/a/i/us/we/52/" + params[0] + ".gif");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mImageView != null) {
                // Fall back to the default icon when the download failed
                if (bitmap == null) {
                    mImageView.setImageResource(R.drawable.icon_weather);
                } else {
                    mImageView.setImageBitmap(bitmap);
                }
            } else if (mListener != null) {
                // The listener gets the bitmap as it is, so it receives null when the download or
                // decode failed.
                mListener.onResult(bitmap);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Decodes the response body with BitmapFactory, which itself returns null for undecodable
     * data. Any exception is logged and yields null. The finally block closes the stream and
     * disconnects even after the return inside try. The call blocks on the network.
     */
    public static Bitmap getBitmapfromUrl(String url) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Log.e("getBitmapfromUrl", e.toString());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    public static String MD5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * WeatherLoader calls both methods on each run, the flattened one first.
     */
    public interface AsyncResponse {
        void onFinish(String city, Double Temp, String Unit, String Condition, String DateStr, String Code);

        void onFinish(WeatherData weatherData);
    }
}
