/*
 * Holds one weather report as public fields: units, place, sun times, current condition and a list
 * of daily forecasts. The JSON parser fills these fields and UI code reads them. Every field
 * starts from a preset value, so a fresh instance can already be displayed. getQuickForecast
 * renders the fields as a small HTML fragment in Celsius. The two getDateStr methods turn
 * epoch-second timestamps into display text through DateUtils.
 */
package main.java.com.selvavia._new_ui.location_tracker;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;

public class WeatherData {

    /**
     * processJSON sets these four labels together from the temperature unit: "F" picks the
     * imperial set shown here, and anything else picks the metric one.
     */
    public String units_distance = "M";   // miles
    public String units_pressure = "IHg"; // inches hg
    public String units_speed = "MPH";    // mph
    public String units_temperature = "F";

    public long location_woeid = 91226617;
    public String location_city = "Bengaluru";
    public String location_country = "India";
    public String location_region = "KA";
    public double location_lat = 12.952880;
    public double location_long = 77.627403;

    public String astronomy_sunrise = "5:52 am";
    public String astronomy_sunset = "6:42 pm";

    public int condition_code = 32;
    public long condition_pubDate = 1547836200;
    public double condition_temp = 19.000000;
    public String condition_text = "Sunny";

    public final String base_link = "https://www.yahoo.com/news/weather/country/state/city-";
    public String item_link = base_link + "91226617/";
    /**
     * The list starts empty, and processJSON refills it in response order. getQuickForecast prints
     * one block per entry.
     */
    public ArrayList<WeatherData.Forecast> forecasts = new ArrayList<WeatherData.Forecast>();

    /**
     * Builds the city, current temperature, condition and then each forecast's day, text and
     * high/low as HTML line-broken text. Each temperature is cast to int, which truncates toward
     * zero: 77 °F gives (77 − 32) × 0.5556 ≈ 25.0 → 25, and 28 °F gives −2.2 → −2.
     */
    public String getQuickForecast() {
        StringBuilder str = new StringBuilder();
        double cur_temp = condition_temp;
        // Temperatures are always shown in Celsius
        if (TextUtils.equals("F", units_temperature)) {
            cur_temp = ((cur_temp - 32) * (0.5555555820465088));
        }
        str.append("<big><b><em>");
        str.append(location_city);
        str.append("</em></b></big>");
        str.append("<br />");
        str.append((int) cur_temp);
        str.append("\u00b0");
        str.append("C");
        str.append("<br />");
        str.append(condition_text);
        str.append("<br />");
        str.append("<b>Forecast:</b>");
        for (int i = 0; i < forecasts.size(); i++) {
            // Any unit other than "F" is treated as already Celsius and printed unchanged with a
            // °C label.
            double high = TextUtils.equals("F", units_temperature) ? ((forecasts.get(i).high - 32) * (0.5555555820465088)) : forecasts.get(i).high;
            double low = TextUtils.equals("F", units_temperature) ? ((forecasts.get(i).low - 32) * (0.5555555820465088)) : forecasts.get(i).low;
            str.append("<br /> ");
            str.append("<b>");
            str.append(forecasts.get(i).day);
            str.append("</b>");
            str.append("- ");
            str.append(forecasts.get(i).text);
            str.append(". <br /> ");
            str.append("<em>Temp- </em>");
            str.append("High: ");
            str.append("" + (int) high);
            str.append("\u00b0");
            str.append("C");
            str.append(", ");
            str.append("Low: ");
            str.append("" + (int) low);
            str.append("\u00b0");
            str.append("C");
        }
        return str.toString();
    }

    /**
     * pubDate holds epoch seconds, so multiplying by 1000 gives the milliseconds Calendar expects,
     * for example 1,000 s → 1,000,000 ms.
     */
    public String getDateStr() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.condition_pubDate * 1000);
        return DateUtils.getDateTimeStr(cal.getTime());
    }

    /**
     * One forecast day. processJSON overwrites every field from one entry of the "forecasts"
     * array, and getDateStr converts date the same way as the outer method.
     */
    public static class Forecast {
        public String day = "Wed";
        public long date = 1547836200;
        public double low = 13.000000;
        public double high = 28.000000;
        public String text = "Sunny";
        public int code = 32;

        public String getDateStr() {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.date * 1000);
            return DateUtils.getDateTimeStr(cal.getTime());
        }
    }
}
