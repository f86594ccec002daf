/*
 * Fetches current weather for a latitude/longitude pair as JSON and converts it into a
 * WeatherData. getWeatherData drives the flow. getWeatherJSON builds the query with a request
 * string from getRequestString and MD5. weatherFound checks that the reply has a location and a
 * current temperature, and a failing reply is retried with coarser coordinates. processJSON then
 * maps the JSON into fields. Errors become null rather than exceptions, so callers of
 * getWeatherData only need a null check.
 */
package main.java.com.selvavia._new_ui.location_tracker;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

public class YahooWeatherNew {

    /**
     * Makes up to three requests. The first uses the exact coordinates in the caller's unit. The
     * second uses the coordinates truncated to two decimals, and the third adds 0.01 to each; the
     * last two ask for "C". The first reply that passes weatherFound is parsed with the caller's
     * unit, and if none passes the result is null.
     */
    public static WeatherData getWeatherData(String unit, Double latitude, Double longitude) {
        JSONObject weatherData = null;
        try {
            weatherData = getWeatherJSON(unit, latitude, longitude);
            if (!weatherFound(weatherData)) {
                // Retry with coordinates truncated to two decimals, then nudged by 0.01
                Double truncatedLat = (latitude * 100);
                // Subtracting the fractional part truncates toward zero, because % keeps the
                // dividend's sign: 12.95288 × 100 = 1295.288 → 1295 → 12.95, and −1295.288 → −1295
                // → −12.95.
                truncatedLat = (truncatedLat - (truncatedLat % 1)) / 100;
                Double truncatedLng = (longitude * 100);
                truncatedLng = (truncatedLng - (truncatedLng % 1)) / 100;
                weatherData = getWeatherJSON("C", truncatedLat, truncatedLng);
                if (!weatherFound(weatherData)) {
                    // Shifts both values up by 0.01, for example 12.95 → 12.96, which moves the
                    // point slightly north and east.
                    weatherData = getWeatherJSON("C", truncatedLat + 0.01, truncatedLng + 0.01);
                    if (!weatherFound(weatherData)) {
                        weatherData = null;
                    }
                }
            }
            if (weatherData == null)
                return null;
        } catch (Exception ex) {
            Log.d("Error", "Cannot process JSON results", ex);
            return null;
        }
        return processJSON(weatherData, unit);
    }

    /**
     * Returns true only when "location" is a non-empty object and current_observation.condition
     * has a "temperature" key. A missing key makes org.json throw, and a null argument throws
     * NullPointerException. Both are caught as not found, which is how a failed fetch also leads
     * to the retries.
     */
    private static boolean weatherFound(JSONObject weatherData) {
        try {
            if (weatherData.getJSONObject("location").length() > 0) {
                JSONObject current_observation = weatherData.getJSONObject("current_observation");
                if (current_observation.has("condition") && current_observation.getJSONObject("condition").has("temperature")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.d("Error", "No Data for exact location", ex);
            return false;
        }
        return false;
    }

    /**
     * Joins the Base64 of the latitude, the MD5 hex of the fixed token, the Base64 of the
     * longitude, the same hash again and the Base64 of the unit. It then Base64-encodes the joined
     * string. NO_WRAP keeps line breaks out of every piece. The coordinates become text with
     * String.valueOf, the same way getWeatherJSON writes req_lat and req_lon.
     */
    private static String getRequestString(String unit, Double latitude, Double longitude) {
        String lat = String.valueOf(latitude);
        String lon = String.valueOf(longitude);
        String token = "weather-client.example";
        String msghash = MD5(token);
        String str = Base64.encodeToString(lat.getBytes(), Base64.NO_WRAP) + msghash + Base64.encodeToString(lon.getBytes(), Base64.NO_WRAP) + msghash + Base64.encodeToString(unit.getBytes(), Base64.NO_WRAP);
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    private static final String YAHOO_WEATHER_URL = Http.address("https://weather-service.example/apis/weather.php");

    /**
     * Sends a GET and reads the whole body line by line. Several failures end with null: a network
     * error, an HTTP error status, malformed JSON, or no "location" object, because getJSONObject
     * throws rather than returning null.
     */
    public static JSONObject getWeatherJSON(String unit, Double latitude, Double longitude) {
        JSONObject object = null;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            String lat = String.valueOf(latitude);
            String lon = String.valueOf(longitude);
            String requestString = getRequestString(unit, latitude, longitude);
            // Base64 output can contain '+', '/' and '=', which a query string would misread, so
            // the request string is percent-encoded.
            String encoded_string = Uri.encode(requestString);
            URL url = new URL(YAHOO_WEATHER_URL + "?req_lat=" + lat + "&req_lon=" + lon + "&req_unit=" + unit + "&req_string=" + encoded_string);
            connection = (HttpURLConnection) url.openConnection();

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuffer json = new StringBuffer(1024);
            String line = "";
            while ((line = reader.readLine()) != null)
                json.append(line).append("\n");
            reader.close();

            object = new JSONObject(json.toString());
            if ((object.getJSONObject("location")) == null) {
                return null;
            }

        } catch (Exception ex) {
            object = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return object;
    }

    /**
     * A missing or unconvertible key throws, and the method then returns null, so a partly filled
     * object is never returned. A missing "forecasts" array fails the whole parse the same way.
     */
    private static WeatherData processJSON(JSONObject weatherData, String units_temperature) {
        try {
            WeatherData weatherInfo = new WeatherData();
            JSONObject locationData = weatherData.getJSONObject("location");
            JSONObject currentData = weatherData.getJSONObject("current_observation");
            JSONObject currentAstronomy = currentData.getJSONObject("astronomy");
            JSONObject condition = currentData.getJSONObject("condition");
            JSONArray forecasts = weatherData.getJSONArray("forecasts");

            // Only "F" selects miles, inches of mercury and MPH; any other unit string gets the
            // metric labels.
            weatherInfo.units_distance = TextUtils.equals(units_temperature, "F") ? "M" : "K";
            weatherInfo.units_pressure = TextUtils.equals(units_temperature, "F") ? "IHg" : "Mbar";
            weatherInfo.units_speed = TextUtils.equals(units_temperature, "F") ? "MPH" : "KMPH";
            weatherInfo.units_temperature = units_temperature;

            weatherInfo.location_woeid = locationData.getLong("woeid");
            weatherInfo.location_city = locationData.getString("city").trim();
            weatherInfo.location_country = locationData.getString("country").trim();
            weatherInfo.location_region = locationData.getString("region").trim();
            weatherInfo.location_lat = locationData.getDouble("lat");
            weatherInfo.location_long = locationData.getDouble("long");

            weatherInfo.astronomy_sunrise = currentAstronomy.getString("sunrise").trim();
            weatherInfo.astronomy_sunset = currentAstronomy.getString("sunset").trim();

            weatherInfo.condition_code = condition.getInt("code");
            weatherInfo.condition_pubDate = currentData.getLong("pubDate");
            weatherInfo.condition_temp = condition.getDouble("temperature");
            weatherInfo.condition_text = condition.getString("text").trim();

            weatherInfo.item_link = weatherInfo.base_link + String.valueOf(weatherInfo.location_woeid);
            weatherInfo.forecasts.clear();
            if (forecasts != null && forecasts.length() > 0) {
                for (int i = 0; i < forecasts.length(); i++) {
                    JSONObject forecastData = forecasts.getJSONObject(i);
                    WeatherData.Forecast forecast = new WeatherData.Forecast();
                    forecast.day = forecastData.getString("day");
                    forecast.date = forecastData.getLong("date");
                    forecast.low = forecastData.getDouble("low");
                    forecast.high = forecastData.getDouble("high");
                    forecast.text = forecastData.getString("text").trim();
                    forecast.code = forecastData.getInt("code");
                    weatherInfo.forecasts.add(forecast);
                }
            }
            return weatherInfo;
        } catch (Exception ex) {

            ex.printStackTrace();
            return null;
        }
    }

    public static class NullHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            main.java.com.selvavia._new_ui.custom_classes.libraries.Log.i("RestUtilImpl", "Approving certificate for " + hostname);
            return true;
        }

    }

    /**
     * Uses the same two-digit hex encoding as YahooWeather.MD5. getBytes uses the platform default
     * charset, and a failure returns null.
     */
    public static String MD5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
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
}
