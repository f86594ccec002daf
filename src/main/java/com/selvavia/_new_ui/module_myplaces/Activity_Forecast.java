/*
 * Shows a dialog-sized screen with the current weather and a day-by-day forecast for one place,
 * using the data held in the static WEATHER_DATA field. The static showWeatherForecast methods
 * either fetch that data on a background executor behind a cancellable progress dialog, or take
 * ready data, store it in the field and then start this activity for a result. onCreate reads the
 * field, fills the header views and a recycler list, and converts every temperature from
 * Fahrenheit to Celsius when the data's unit is "F". loadWeatherIcon serves icons from PNG files
 * in the cache directory and downloads and saves any that are missing.
 */
package main.java.com.selvavia._new_ui.module_myplaces;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.anees4ever.dmsedit.DMS;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomTab;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.location_tracker.WeatherData;
import main.java.com.selvavia._new_ui.location_tracker.YahooWeather;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Shared static state ties launch to display: a caller must set WEATHER_DATA through
 * showWeatherForecast before this activity is created, or onCreate closes at once.
 */
public class Activity_Forecast extends ActivityEx {

	// region Variables
	private static WeatherData WEATHER_DATA;

	private TextView tvTitle;
	private ImageButton imgBtnClose;
	private TextView tvLocation;
	private TextView tvTemperature;
	private TextView tvTemperatureText;
	private TextView tvTemperatureTime;
	private TextView tvSunrise;
	private TextView tvSunset;
	private TextView tvGPSText;
	private ImageView imgTemperatureIcon;
	private FastScrollRecyclerView rvForecasts;
	private Button btnClose;
	private Button btnMore;
	private Button btnMyPlaces;

	// endregion

	// region Variables

	private boolean bShowMyPlaces = false;
	/**
	 * Copy of WEATHER_DATA.forecasts made in onCreate; the adapter and the binder both index into
	 * this list by position.
	 */
	private ArrayList<WeatherData.Forecast> alForecasts;
	private RecyclerListAdapter<WeatherData.Forecast> raForecasts;
	/**
	 * Fills one forecast row; only onBindView does work, and clicks, long clicks, moves and
	 * dismissals are left unhandled.
	 */
	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

		@Override
		public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int pos) {
			try {
				TextView tvDayName = holder.mItemView.findViewById(R.id.tvDayName);
				TextView tvHi = holder.mItemView.findViewById(R.id.tvHi);
				TextView tvLo = holder.mItemView.findViewById(R.id.tvLo);
				TextView tvStatus = holder.mItemView.findViewById(R.id.tvStatus);
				ImageView imgForecastIcon = holder.mItemView.findViewById(R.id.imgIcon);

				// 5 / 9f is float division, since integer 5 / 9 would be 0 and zero every value;
				// e.g. a high of 86 F gives (86 - 32) * 0.5556 = 30.
				double high = TextUtils.equals("F", WEATHER_DATA.units_temperature) ? (alForecasts.get(pos).high - 32) * (5 / 9f) : alForecasts.get(pos).high;
				double low = TextUtils.equals("F", WEATHER_DATA.units_temperature) ? (alForecasts.get(pos).low - 32) * (5 / 9f) : alForecasts.get(pos).low;

				tvDayName.setText(alForecasts.get(pos).day + " " + DateUtils.getLocalDate(alForecasts.get(pos).getDateStr()));
				// "%.0f" rounds to whole degrees, so 29.6 shows as "30°".
				tvHi.setText(String.format(Locale.getDefault(), "%.0f", high) + "°");
				tvLo.setText(String.format(Locale.getDefault(), "%.0f", low) + "°");
				tvStatus.setText(alForecasts.get(pos).text);
				loadWeatherIcon(context, imgForecastIcon, alForecasts.get(pos).code);

			} catch (Exception e) {
				// A failing row is only logged, so the rest of the list still binds.
				e.printStackTrace();
			}
		}

		@Override
		public void onClick(RecyclerListAdapter adapter, View v, int pos) {

		}

		@Override
		public boolean onLongClick(RecyclerListAdapter adapter, View v, int pos) {
			return false;
		}

		@Override
		public boolean onItemMove(RecyclerListAdapter adapter, int from, int to) {
			return false;
		}

		@Override
		public boolean onItemDismiss(RecyclerListAdapter adapter, int pos) {
			return false;
		}

	};

	// endregion

	// region Class Methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guards against a launch that did not set WEATHER_DATA, or data with no forecasts; the
		// screen toasts "no result" and closes before any layout is inflated.
		if (WEATHER_DATA == null || WEATHER_DATA.forecasts == null || WEATHER_DATA.forecasts.size() == 0) {
			MsgHelper.ToastIt(R.string.no_result_found);
			finish();
			return;
		}

		setContentView(R.layout.__activity_forecast);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Sizes the window to 96% of screen width and 80% of height, e.g. 1080x2340 gives
		// 1036x1872 after the int cast truncates.
		getWindow().setLayout((int) (metrics.widthPixels * 0.96d), (int) (metrics.heightPixels * 0.80d));

		try {
			tvTitle = findViewById(R.id.tvTitle);
			imgBtnClose = findViewById(R.id.imgBtnClose);
			tvLocation = findViewById(R.id.tvLocation);
			tvTemperature = findViewById(R.id.tvTemperature);
			tvTemperatureText = findViewById(R.id.tvTemperatureText);
			tvTemperatureTime = findViewById(R.id.tvTemperatureTime);
			tvSunrise = findViewById(R.id.tvSunrise);
			tvSunset = findViewById(R.id.tvSunset);
			tvGPSText = findViewById(R.id.tvGPSText);
			imgTemperatureIcon = findViewById(R.id.imgTemperatureIcon);
			rvForecasts = findViewById(R.id.rvForecasts);
			btnClose = findViewById(R.id.btnClose);
			btnMore = findViewById(R.id.btnMore);
			btnMyPlaces = findViewById(R.id.btnMyPlaces);

			// Set by showWeatherForecast; it decides whether the My Places button, which returns
			// RES_NAVIGATE to the caller, is shown.
			bShowMyPlaces = getIntent().getBooleanExtra("showMyPlaces", false);
			btnMyPlaces.setVisibility(bShowMyPlaces ? View.VISIBLE : View.GONE);

			alForecasts = new ArrayList<>();
			alForecasts.addAll(WEATHER_DATA.forecasts);
			raForecasts = new RecyclerListAdapter<>(context, rvForecasts, R.layout.__lv_forecast, alForecasts, null, mBinder);

			// Same Fahrenheit-to-Celsius rule as the rows, applied to the current temperature.
			double temperature = TextUtils.equals("F", WEATHER_DATA.units_temperature) ? (WEATHER_DATA.condition_temp - 32) * (5 / 9f) : WEATHER_DATA.condition_temp;
			tvLocation.setText(WEATHER_DATA.location_city);
			tvLocation.append(" - ");
			tvLocation.append(DateUtils.getDayMonth());
			tvTemperature.setText(String.format(Locale.getDefault(), "%.0f", temperature));
			tvTemperature.append("°");
			tvTemperatureText.setText(WEATHER_DATA.condition_text);
			tvTemperatureTime.setText("as on ");
			tvTemperatureTime.append(DateUtils.getLocalDateTime(WEATHER_DATA.getDateStr()));


			// Expects a "hours:minutes suffix" string and pads minutes to two digits, e.g. "6:5
			// am" becomes "6:05 am"; a value with no space or colon throws, and the catch below
			// toasts and closes.
			String[] sunrise_timeAMPM = WEATHER_DATA.astronomy_sunrise.split(" ");
			String sunrise_AMPM = sunrise_timeAMPM[1];
			String[] sunrise_hoursMinutes = sunrise_timeAMPM[0].split(":");
			String sunrise = sunrise_hoursMinutes[0] + ":" + String.format(Locale.getDefault(), "%02d", Integer.parseInt(sunrise_hoursMinutes[1])) + " " + sunrise_AMPM;
			tvSunrise.setText("Sunrise: " + sunrise);

			// Same parsing and padding as sunrise.
			String[] sunset_timeAMPM = WEATHER_DATA.astronomy_sunset.split(" ");
			String sunset_AMPM = sunset_timeAMPM[1];
			String[] sunset_hoursMinutes = sunset_timeAMPM[0].split(":");
			String sunset = sunset_hoursMinutes[0] + ":" + String.format(Locale.getDefault(), "%02d", Integer.parseInt(sunset_hoursMinutes[1])) + " " + sunset_AMPM;
			tvSunset.setText("Sunset: " + sunset);

			tvGPSText.setVisibility(View.GONE);

			// placeData is passed through by the caller; a missing key reads as 0, which is
			// treated as "no value" below.
			if (getIntent().hasExtra("placeData")) {
				Bundle bundle = getIntent().getBundleExtra("placeData");
				double latitude = bundle.getDouble("HOME_PLACE_INFO_LAT", 0);
				double longitude = bundle.getDouble("HOME_PLACE_INFO_LON", 0);
				double altitude = bundle.getDouble("HOME_PLACE_INFO_ALT", 0);

				StringBuilder stringBuilder = new StringBuilder();
				// Zero altitude counts as unknown, so no altitude text is added.
				if (altitude != 0) {
					stringBuilder.append("Altitude: ");
					stringBuilder.append(Settings.getHeightStr(context, altitude));
				}
				// Coordinates are shown only when latitude, longitude and altitude are all
				// non-zero, so a place with altitude 0 never shows GPS text.
				if (latitude != 0 && longitude != 0 && altitude != 0) {
					// The nested small tags shrink the GPS part; Html.fromHtml turns them into
					// styled text.
					stringBuilder.append(",<small><small>  GPS: ");
					stringBuilder.append(DMS.parseDDtoDMS(latitude, longitude));
					stringBuilder.append("</small></small>");
				}

				// Both parts skipped leaves the line hidden.
				if (stringBuilder.length() == 0) {
					tvGPSText.setVisibility(View.GONE);
				} else {
					tvGPSText.setVisibility(View.VISIBLE);
					tvGPSText.setText(Html.fromHtml(stringBuilder.toString()));
				}
			}

			loadWeatherIcon(context, imgTemperatureIcon, WEATHER_DATA.condition_code);

		} catch (Exception e) {
			// Any setup failure, such as a bad sunrise string, shows the exception message and
			// closes the screen.
			MsgHelper.ToastIt(e.getMessage());
			finish();
		}
	}

	/**
	 * Dispatches on the clicked view's id; exceptions are only logged, so a failed action leaves
	 * the screen open.
	 */
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.imgBtnClose:
				case R.id.btnClose:
					finish();
					break;
				case R.id.btnMore:
					// Opens the data's item_link in a custom tab.
					CustomTab.init(context).open(WEATHER_DATA.item_link);
					break;
				case R.id.btnSync:
					Bundle bundle = null;
					if (getIntent().hasExtra("placeData")) {
						bundle = getIntent().getBundleExtra("placeData");
					}
					// Reloads for the same coordinates, keeping the My Places flag and place
					// bundle so the refreshed screen matches this one.
					showWeatherForecast(context, WEATHER_DATA.location_lat, WEATHER_DATA.location_long, bShowMyPlaces, bundle);
					break;
				case R.id.btnMyPlaces:
					// Returned to the caller that started this activity with request code REQ_FORECAST.
					setResult(RES_NAVIGATE);
					finish();
					break;
			}
		} catch (Exception e) {
			Log.e("onClick", e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar Up button closes the screen like the close buttons.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	// endregion

	public static void showWeatherForecast(Context context, double location_lat, double location_long, Bundle bundle) {
		// Variant that hides the My Places button.
		showWeatherForecast(context, location_lat, location_long, false, bundle);
	}

	public static void showWeatherForecast(Context context, double location_lat, double location_long, boolean bShowMyPlaces, Bundle bundle) {
		try {
			ProgressDialog progress = new ProgressDialog(context);
			progress.setIndeterminate(true);
			progress.setMessage(Lang.getString(context, R.string.msg_loading_weather_forecast));
			// Back or the Cancel button only dismisses the dialog; the load keeps running, but
			// onFinish checks isShowing, so a cancelled load never opens the screen.
			progress.setCancelable(true);
			progress.setButton(DialogInterface.BUTTON_NEGATIVE, Lang.getString(context, R.string.action_cancel), (dialog, which) -> {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			progress.show();

			// A new single-thread executor per call; shutdown after submission lets the queued
			// load finish and then ends the thread.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			new YahooWeather.WeatherLoader(new YahooWeather.AsyncResponse() {
				@Override
				public void onFinish(WeatherData output) {
					try {
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
							// Dismisses first, so a second result for the same dialog would fail
							// the isShowing check and not open another screen.
							showWeatherForecast(context, output, bShowMyPlaces, bundle);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish(String city, Double temperature, String unit, String condition, String date, String code) {

				}
			}).executeOnExecutor(executor, location_lat, location_long);
			executor.shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showWeatherForecast(Context context, WeatherData weatherData, boolean bShowMyPlaces, Bundle bundle) {
		try {
			// Must be stored before startActivityForResult because onCreate reads this field
			// rather than intent extras.
			WEATHER_DATA = weatherData;
			Intent intent = new Intent(context, Activity_Forecast.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("showMyPlaces", bShowMyPlaces);
			if (bundle != null) {
				intent.putExtra("placeData", bundle);
			}
			((Activity) context).startActivityForResult(intent, REQ_FORECAST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadWeatherIcon(final Context context, final ImageView imageView, final int weatherCode) {
		try {
			// Code 0 is replaced by 30, so codes 0 and 30 share "weather_30.png"; code 12 uses
			// "weather_12.png".
			String filename = "weather_" + ((weatherCode == 0) ? 30 : weatherCode) + ".png";
			final File cache = new File(context.getCacheDir(), filename);

			// A cached file is decoded on the calling thread with no network access.
			if (cache.exists() && cache.isFile()) {
				Bitmap bitmap = BitmapFactory.decodeFile(cache.getPath());
				imageView.setImageBitmap(bitmap);
			} else {
				ExecutorService executor = Executors.newSingleThreadExecutor();
				// The downloaded bitmap is saved to the cache file first and then decoded from
				// that file, so later calls hit the cache.
				new YahooWeather.WeatherIconLoader(output -> {
					try {
						ImageUtils.saveBitmap(output, cache);
						Bitmap bitmap = BitmapFactory.decodeFile(cache.getPath());
						imageView.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}).executeOnExecutor(executor, ((weatherCode == 0) ? 30 : weatherCode) + "");
				executor.shutdown();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
