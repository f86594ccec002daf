/*
 * Fetches current weather for a coordinate pair, caches it in Pref, and fills the home fragment's
 * weather widgets when a fragment was given. prepareWeatherForecast either reuses the cached
 * values or starts a background load. A loaded result is converted to Celsius, written under the
 * HOME_* keys, and may open the forecast screen. weatherIsOld reads the stored HOME_LOCATION_DATE,
 * so each successful load restarts the ten-minute freshness window that later calls check.
 * pickCurrentLocationAndWeather first gets a device location and passes it to
 * prepareWeatherForecast, and showWeatherForecast falls back to it when no fresh data exists.
 */
package main.java.com.selvavia._new_ui.weather;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.anees4ever.googlemap.LocationTracker;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.location_tracker.WeatherData;
import main.java.com.selvavia._new_ui.location_tracker.YahooWeather;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Home;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_Forecast;

public class ForecastView
{
    final Activity mActivity;
    final Fragment_Home_Home mHomeFragment;
    /**
     * Latest loaded result; showWeatherForecast can also overwrite it with the fragment's copy.
     */
    public WeatherData mWeatherData;

    /**
     * The activity is read from the fragment here, once, so build this while the fragment is
     * attached.
     */
    public ForecastView(Fragment_Home_Home mHomeFragment)
    {
        this.mHomeFragment = mHomeFragment;
        this.mActivity = mHomeFragment.getActivity();
    }

    /**
     * Without a fragment every UI update is skipped; only Pref, the callback and the forecast
     * screen are affected.
     */
    public ForecastView(Activity activity)
    {
        this.mHomeFragment = null;
        this.mActivity = activity;
    }

    public void prepareWeatherForecast(double lat, double lon, boolean force, boolean showDialog)
    {
        prepareWeatherForecast(lat, lon, force, showDialog, null);
    }
    /**
     * force loads even when the cache is fresh; showDialog opens the forecast screen after a
     * successful load; onWeatherLoad runs after a successful load, or at once when the cache is
     * used, but not when the load yields null or an exception is thrown.
     */
    public void prepareWeatherForecast(double lat, double lon, boolean force, boolean showDialog, final Runnable onWeatherLoad)
    {
        try
        {
            boolean load = false;
            Pref pref = Pref.init(mActivity);
            // The key rounds to two decimals, so nearby points share cached weather: lat 12.3456,
            // lon 76.5 gives "MP_TEMP_12.35_76.50" in a locale with a dot decimal separator.
            final String uniqueCode = String.format("MP_TEMP_%.2f_%.2f", lat, lon);
            // Cached values are shown only when the stored key matches this location and an
            // earlier load succeeded; any other case always loads.
            if(pref.getString("HOME_LOCATION","").equalsIgnoreCase(uniqueCode) && pref.getBoolean("HOME_LOCATION_FOUND", false))
            {
                if(mHomeFragment != null)
                {
                    mHomeFragment.rlWeatherStatus.setVisibility(View.VISIBLE);
                    // Code 30 is used when none is stored; the code also names the cached icon
                    // file.
                    loadWeatherIcon(mHomeFragment.imgStatusWeather, pref.getInt("HOME_LOCATION_CODE", 30) + "");
                    mHomeFragment.tvStatusWeatherTemp.setText(Settings.getTemeratureStr(mActivity, (double) pref.getFloat("HOME_LOCATION_TEMP", 0), 0));
                    mHomeFragment.tvWeatherStatusText.setText(pref.getString("HOME_LOCATION_TEXT", ""));
                }
                // Cached values stay on screen, but a reload still happens if they are more than
                // ten minutes old.
                load = weatherIsOld();
            }
            else
            {
                load = true;
            }

            if(load || force)
            {
                // A new single-thread executor for each load; shutdown at 126 lets the queued task
                // finish and then ends the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                new YahooWeather.WeatherLoader(new YahooWeather.AsyncResponse()
                {
                    @Override
                    public void onFinish(WeatherData weather)
                    {
                        mWeatherData = weather;
                        if(mHomeFragment != null)
                        {
                            mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                            // On a failed load the refresh button appears only if the cached data
                            // is also stale, so fresh cached values stay without it.
                            mHomeFragment.imgBtnRefresh.setVisibility(weather == null && weatherIsOld()?View.VISIBLE:View.GONE);
                            mHomeFragment.mWeatherData = weather;
                        }
                        if (mWeatherData != null)
                        {
                            // Fahrenheit is converted before display and storage, e.g. 86 F
                            // becomes (86 - 32) * 5/9 = 30 C; the same object is handed to the
                            // fragment, so it sees the converted value.
                            if ("F".equalsIgnoreCase(weather.units_temperature))
                            {
                                weather.units_temperature = "C";
                                weather.condition_temp = (weather.condition_temp - 32) * (5f / 9f);
                            }

                            if(mHomeFragment != null)
                            {
                                mHomeFragment.rlWeatherStatus.setVisibility(View.VISIBLE);
                                loadWeatherIcon(mHomeFragment.imgStatusWeather, weather.condition_code + "");
                                mHomeFragment.tvStatusWeatherTemp.setText(Settings.getTemeratureStr(mActivity, weather.condition_temp, 0));
                                mHomeFragment.tvWeatherStatusText.setText(weather.condition_text);
                            }

                            // The cached branch and weatherIsOld read these keys on later calls;
                            // writing the date marks the data fresh.
                            pref.setString("HOME_LOCATION", uniqueCode);
                            pref.setString("HOME_LOCATION_DATE", DateUtils.getDateTimeStr());
                            pref.setBoolean("HOME_LOCATION_FOUND", true);
                            pref.setInt("HOME_LOCATION_CODE", weather.condition_code);
                            pref.setFloat("HOME_LOCATION_TEMP", (float) weather.condition_temp);
                            pref.setString("HOME_LOCATION_TEXT", weather.condition_text);
                            pref.setString("HOME_FORECAST", mWeatherData.getQuickForecast());
                            pref.setString("HOME_FORECAST_URL", mWeatherData.item_link);
                            // Runs after the date is stored, so showWeatherForecast finds fresh
                            // data and opens the screen instead of requesting a location again.
                            if(showDialog) showWeatherForecast();

                            if(onWeatherLoad != null)
                                onWeatherLoad.run();
                        }
                    }

                    // This form of the response is ignored; only the WeatherData form acts.
                    @Override
                    public void onFinish(String city, Double temperature, String unit, String condition, String date, String code)
                    {
                    }
                }).executeOnExecutor(executor, lat, lon);
                executor.shutdown();
            }
            else
            {
                // The cache is fresh: stop the spinner, hide refresh, and run the callback
                // synchronously.
                if(mHomeFragment != null)
                {
                    mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                    mHomeFragment.imgBtnRefresh.setVisibility(View.GONE);
                }

                if(onWeatherLoad != null)
                    onWeatherLoad.run();
            }
        }
        catch (Exception e)
        {
            // Any exception while setting up shows the refresh button so the user can retry.
            if(mHomeFragment != null)
            {
                mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                mHomeFragment.imgBtnRefresh.setVisibility(View.VISIBLE);
            }
            e.printStackTrace();
        }
    }

    private void loadWeatherIcon(final ImageView imgView, String code)
    {
        try
        {
            // For example, code 26 maps to weather_26.png in the app cache dir and null maps to
            // weather_30.png; once saved, a file is reused without downloading.
            String cachedFileName = "weather_" + (code == null ? "30" : code) + ".png";

            File file = new File(mActivity.getCacheDir(), cachedFileName);
            if (file.exists() && file.isFile())
            {
                imgView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            }
            else
            {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // The bitmap is saved first and then decoded from the saved file, so the view is
                // updated only after the save has run.
                new YahooWeather.WeatherIconLoader(bm ->
                {
                    ImageUtils.saveBitmap(bm, file);
                    imgView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                }).executeOnExecutor(executor, code);
                executor.shutdown();
            }
        }
        catch (Exception e)
        {

        }
    }

    private boolean weatherIsOld()
    {
        // Starts as stale; an exception reading or parsing the date keeps it stale.
        boolean old = true;
        try
        {
            Pref pref = Pref.init(mActivity);
            final String weatherLoadedOn = pref.getString("HOME_LOCATION_DATE", DateUtils.getDateTimeStr(-90));
            long age = DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), DateUtils.getDateTime(weatherLoadedOn));
            // Strictly over ten minutes: an age of 11 is old, 10 is fresh. The difference is
            // absolute, so a future date counts the same way.
            old = age > 10;
        }
        catch (Exception e)
        {

        }
        return old;
    }

    // Related to Forecast Dialog
    public void showWeatherForecast()
    {
        try
        {
            // The fragment's copy takes precedence over this object's field.
            if(mHomeFragment != null)
                mWeatherData = mHomeFragment.mWeatherData;
            if (mWeatherData == null || weatherIsOld())
            {
                // Forces a location lookup and a load with showDialog set, which calls back here
                // once fresh data is stored.
                pickCurrentLocationAndWeather(true, true);
            }
            else
            {
                Bundle bundle = new Bundle();
                Pref pref = Pref.init(mActivity);
                bundle.putString("HOME_PLACE_INFO_NAME", pref.getString("HOME_PLACE_INFO_NAME", ""));
                // Stored as floats and widened to double; 0 when the key is missing.
                bundle.putDouble("HOME_PLACE_INFO_LAT", pref.getFloat("HOME_PLACE_INFO_LAT", 0) * 1.0);
                bundle.putDouble("HOME_PLACE_INFO_LON", pref.getFloat("HOME_PLACE_INFO_LON", 0) * 1.0);
                bundle.putDouble("HOME_PLACE_INFO_ALT", pref.getFloat("HOME_PLACE_INFO_ALT", 0) * 1.0);
                Activity_Forecast.showWeatherForecast(mActivity, mWeatherData, true, bundle);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public void pickCurrentLocationAndWeather(final boolean force, final boolean showResult)
    {
        try
        {
            // Offline: returns at once, without showing the spinner or the refresh button.
            if(!Http.isOnline(mActivity)) return;
            if(mHomeFragment != null)
            {
                mHomeFragment.pbMyStatusLoading.setVisibility(View.VISIBLE);
                mHomeFragment.imgBtnRefresh.setVisibility(View.GONE);
            }
            LocationTracker.quickRequest(mActivity, new LocationCallback()
            {
                @Override
                public void onLocationResult(LocationResult locationResult)
                {
                    try
                    {
                        // A result without a usable location throws here. The spinner is
                        // hidden and the refresh button is shown.
                        Location location = LocationService.getBestLocation(locationResult);
                        // Coordinates are kept as floats, so they are less precise than the
                        // Location values.
                        Pref.init(mActivity).setFloat("HOME_LOCATION_LAT", (float) location.getLatitude());
                        Pref.init(mActivity).setFloat("HOME_LOCATION_LON", (float)location.getLongitude());
                        prepareWeatherForecast(location.getLatitude(), location.getLongitude(), force, showResult);
                    }
                    catch (Exception e)
                    {
                        if(mHomeFragment != null)
                        {
                            mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                            mHomeFragment.imgBtnRefresh.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs after handling, whether the lookup succeeded or not.
                    super.onLocationResult(locationResult);
                }
            });
        }
        catch (Exception e)
        {
            if(mHomeFragment != null)
            {
                mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                mHomeFragment.imgBtnRefresh.setVisibility(View.VISIBLE);
            }
            e.printStackTrace();
        }
    }
}
