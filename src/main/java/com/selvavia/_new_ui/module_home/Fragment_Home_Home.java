/*
 * Builds the home tab's view, wires its buttons to ForecastView and CurrentLocationView, and fills
 * the weather and battery areas on each refresh. onCreateView inflates the layout. initView looks
 * up the views and makes the two helper views. refresh then runs showWeather and showBattery. The
 * public view fields are shared state: the helper views get this fragment in their constructors
 * and read and change those fields. Activity_Home also calls showBattery on its own timer while
 * the device charges, whenever this fragment is the one in flContent.
 */
package main.java.com.selvavia._new_ui.module_home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.location_tracker.WeatherData;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BatteryInfo;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.weather.CurrentLocationView;
import main.java.com.selvavia._new_ui.weather.ForecastView;

/**
 * Home tab: the current place (CurrentLocationView), the weather at the last known location
 * (ForecastView, which fills the weather views below) and the battery status.
 */
public class Fragment_Home_Home extends FragmentEx {

    // Read and set by ForecastView and CurrentLocationView.
    public ProgressBar pbMyStatusLoading;
    public ImageButton imgBtnMyPlaceOpen;
    public ImageButton imgBtnRefresh;
    public WeatherData mWeatherData;
    public View rlWeatherStatus;
    public ImageView imgStatusWeather;
    public TextView tvStatusWeatherTemp;
    public TextView tvWeatherStatusText;
    public ForecastView mForecastView;

    private CurrentLocationView mCurrentLocationView;
    private TextView tvBatteryStatus;

    public static Fragment_Home_Home newInstance() {
        return newInstance(null);
    }

    /**
     * A null args gets a fresh Bundle. FRAGMENT_ID and FRAGMENT_TITLE replace any caller values.
     */
    public static Fragment_Home_Home newInstance(Bundle args) {
        Fragment_Home_Home fragment = new Fragment_Home_Home();
        if (args == null) args = new Bundle();
        // The id and title go into the caller's own Bundle, which is changed in place and becomes
        // this fragment's arguments.
        args.putInt("FRAGMENT_ID", Modules.HOME_HOME);
        args.putInt("FRAGMENT_TITLE", R.string.label_home);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager adds the returned view to the container,
        // not the inflater.
        mRootView = inflater.inflate(R.layout.__activity_home_fragment_home, container, false);
        // initView must run before refresh, because showWeather and showBattery use the views and
        // mForecastView that it sets.
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();

        showWeather();
        // The battery is read fresh on each refresh; a null result hides the status line.
        showBattery(Receiver_BatteryInfo.BatteryInformation.get(context));
    }

    private void initView() {
        try {
            pbMyStatusLoading = mRootView.findViewById(R.id.pbMyStatusLoading);
            imgBtnMyPlaceOpen = mRootView.findViewById(R.id.imgBtnMyPlaceOpen);
            imgBtnRefresh = mRootView.findViewById(R.id.imgBtnRefresh);
            rlWeatherStatus = mRootView.findViewById(R.id.rlWeatherStatus);
            imgStatusWeather = mRootView.findViewById(R.id.imgStatusWeather);
            tvStatusWeatherTemp = mRootView.findViewById(R.id.tvStatusWeatherTemp);
            tvWeatherStatusText = mRootView.findViewById(R.id.tvWeatherStatusText);
            tvBatteryStatus = mRootView.findViewById(R.id.tvBatteryStatus);

            // The location view shares this forecast view, so it is made first.
            mForecastView = new ForecastView(this);
            mCurrentLocationView = new CurrentLocationView(this);

            imgBtnMyPlaceOpen.setOnClickListener(v -> mCurrentLocationView.show(false, null));
            rlWeatherStatus.setOnClickListener(v -> mForecastView.showWeatherForecast());
            // Unlike showWeather with a stored location, the refresh button always goes through
            // picking the current location, with true as its first flag where showWeather passes
            // false.
            imgBtnRefresh.setOnClickListener(v -> mForecastView.pickCurrentLocationAndWeather(true, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The weather of the last known location (fetched again when older than 10 minutes), or of a
     * new fix when no location is known yet. Offline, only the refresh button shows.
     */
    private void showWeather() {
        try {
            // The spinner is hidden first, so a refresh that returns early while offline leaves no
            // spinner showing.
            pbMyStatusLoading.setVisibility(View.GONE);
            if (!Http.isOnline(context)) {
                imgBtnRefresh.setVisibility(View.VISIBLE);
                return;
            }

            Pref pref = Pref.init(context);
            // The coordinates are stored as floats and widened to double; 0 is the default when
            // the key is unset.
            double lat = pref.getFloat("HOME_LOCATION_LAT", 0);
            double lon = pref.getFloat("HOME_LOCATION_LON", 0);
            // Only both values at 0 counts as no location: for example, lat 0.0 with lon 12.5
            // still uses the stored place.
            if (lat != 0 || lon != 0) {
                mForecastView.prepareWeatherForecast(lat, lon, false, false);
            } else {
                mForecastView.pickCurrentLocationAndWeather(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param batteryInformation null hides the status.
     */
    public void showBattery(Receiver_BatteryInfo.BatteryInformation batteryInformation) {
        try {
            if (batteryInformation == null) {
                tvBatteryStatus.setVisibility(View.GONE);
                return;
            }
            // The percentage is rounded to a whole number before formatting, for example 57.6
            // becomes 58 and 57.4 becomes 57.
            int percent = Math.round(batteryInformation.batteryPct);
            tvBatteryStatus.setText(Lang.getString(context,
                    batteryInformation.isCharging ? R.string.home_battery_charging : R.string.home_battery_level, percent));
            tvBatteryStatus.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
